/*
 * Robolectric tests of the home-screen widgets. They run with the Host shadow, which sends a
 * provider-wide update to each of that provider's widgets. tap() clicks a button in a widget's
 * rendered view, runs the main looper, and reports the class of the started service or, failing
 * that, activity. One test maps each widget button to its target before and after the trial runs
 * out. The other rebuilds the widgets without click intents, sends BOOT_COMPLETED, and checks that
 * the alarms and the home buttons' broadcasts come back.
 */
package elsadex.trial_sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The three widgets' buttons reach their receivers; boot rebinds them and restarts auto mode and the logger. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetBootTest.Host.class)
public class WidgetBootTest {

	/** The home screen: views pushed for a provider go to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards the update to the overload that takes widget ids, using every id of this
			// provider, so getViewFor() in tap() sees the new views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = app.getSharedPreferences("sigcare_pref", 0);
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** Taps a widget button; returns the class of what it started ("S:" service, "A:" activity). */
	String tap(int widget, int button) {
		// Only starts caused by this tap are left to read. Started activities are not cleared, so
		// each tap that returns an activity consumes the one it reads.
		shadowOf(app).clearStartedServices();
		widgets.getViewFor(widget).findViewById(button).performClick();
		// The button's click runs through a receiver on the main looper, so the start happens only
		// once the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		Intent s = shadowOf(app).getNextStartedService(), a = shadowOf(app).getNextStartedActivity();
		// A started service wins. When neither a service nor an activity was started, a is null
		// and the test fails here.
		return s != null ? "S:" + s.getComponent().getShortClassName() : "A:" + a.getComponent().getShortClassName();
	}

	@Test
	public void widgetButtonsDoWhatTheirReceiversSay() {
		int one = widgets.createWidget(AllWidget1X1.class, R.layout.allwidget_layout_1x1);
		int dark = widgets.createWidget(AllWidgetDark.class, R.layout.allwidget_layout_dark);
		int light = widgets.createWidget(AllWidgetLight.class, R.layout.allwidget_layout_light);
		// a stale flag, e.g. from before an offer's credit, doesn't decide: the trial does
		pref.edit().putBoolean("trialexpired", true).commit();

		assertEquals("S:.ServiceReset", tap(one, R.id.widget_button_reset_1x1));
		// The reset receiver is expected to append this line to the "sigcare_logging" text.
		assertTrue(pref.getString("sigcare_logging", "").endsWith(":\nWidget triggering SigCare..."));
		for (int w : new int[] {dark, light}) {
			assertEquals("S:.ServiceReset", tap(w, R.id.widget_button_reset));
			assertEquals("A:.AutoSettingsDialog", tap(w, R.id.widget_button_autoreset));
			assertEquals("A:.MainTabActivity", tap(w, R.id.widget_button_home));
		}

		// the trial ran out while the app stayed closed
		pref.edit().putLong(MainTabActivity.FIRST_START, System.currentTimeMillis() - 169 * 3600000L).commit();
		// FIRST_START is now 169 hours before now. From then on, every reset and auto-reset button
		// opens MainTabActivity instead.
		assertEquals("A:.MainTabActivity", tap(one, R.id.widget_button_reset_1x1));
		for (int w : new int[] {dark, light}) {
			assertEquals("A:.MainTabActivity", tap(w, R.id.widget_button_reset));
			assertEquals("A:.MainTabActivity", tap(w, R.id.widget_button_autoreset));
		}
	}

	@Test
	public void bootRebindsBothWidgetsAndRestartsAutoAndLogger() {
		int dark = widgets.createWidget(AllWidgetDark.class, R.layout.allwidget_layout_dark);
		int light = widgets.createWidget(AllWidgetLight.class, R.layout.allwidget_layout_light);
		// after a reboot the hosts show the layouts with no click intents
		AppWidgetManager m = AppWidgetManager.getInstance(app);
		// Each later update rebuilds the views from the given RemoteViews. The bare layouts below
		// therefore replace the ones with click intents.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		m.updateAppWidget(new ComponentName(app, AllWidgetDark.class), new RemoteViews(app.getPackageName(), R.layout.allwidget_layout_dark));
		m.updateAppWidget(new ComponentName(app, AllWidgetLight.class), new RemoteViews(app.getPackageName(), R.layout.allwidget_layout_light));
		pref.edit().putBoolean("sigcare_autoonoff", true).putBoolean("sigcare_analysisonoff", true).commit();
		// The boot receiver runs when the main looper idles on the next line.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// The alarms for both switches set on in the preferences are expected to be rescheduled by
		// the boot.
		assertTrue(SettingsScreensTest.scheduled(AlarmSmart.class));
		assertTrue(SettingsScreensTest.scheduled(AlarmLogger.class));
		for (int w : new int[] {dark, light}) {
			shadowOf(app).clearBroadcastIntents();
			widgets.getViewFor(w).findViewById(R.id.widget_button_home).performClick();
			String want = w == dark ? "dark" : "light";
			// Each widget's home button broadcasts its own themed action, which shows that the
			// boot pushed views with click intents again.
			assertEquals("elsadex.trial_sc.intent.action." + want + ".HOME",
					shadowOf(app).getBroadcastIntents().get(0).getAction());
		}
	}
}
