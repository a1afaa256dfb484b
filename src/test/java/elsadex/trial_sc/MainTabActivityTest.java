/*
 * Checks MainTabActivity's tabs, its side menu and the trial clock kept in "sigcare_pref". The
 * trial tests write FIRST_START, LAST_SEEN and "trialbalance" directly and then call
 * isTrialExpired or rebuild the screen, which opens AdActivity and finishes itself once the trial
 * has run out. The pro test makes startActivity fail for intents that nothing resolves, so only
 * the web page can be opened.
 */
package elsadex.trial_sc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	/**
	 * One hour in milliseconds, for back-dating FIRST_START.
	 */
	private static final long HOUR = 3600000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("sigcare_pref", 0);

	private static void idle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static boolean onScreen(Activity act, int id) {
		// getGlobalVisibleRect returns true only when some part of the view is visible in the
		// window, which is stricter than a visibility flag.
		return act.findViewById(id).getGlobalVisibleRect(new Rect());
	}

	private void click(ListView list, int position) {
		// Builds the row view from the adapter and clicks it; idling one second lets the menu
		// close and any posted work run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void launcherShowsTabsAndMenuThenTrialScreenOnceTrialHasRunOut() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainTabActivity act = Robolectric.buildActivity(MainTabActivity.class, launch).setup().get();
		idle();
		assertTrue(onScreen(act, R.id.buttonnetboost));
		int[] tabs = { R.id.maintab_tab1, R.id.maintab_tab2, R.id.maintab_tab3, R.id.maintab_tab0 };
		// shown[i] is a view that must be visible after clicking tabs[i], e.g. the signal history
		// list for the second tab.
		int[] shown = { R.id.tVtechno2, R.id.sighist_list, R.id.button_graphanalysis, R.id.buttonnetboost };
		for (int i = 0; i < tabs.length; i++) {
			act.findViewById(tabs[i]).performClick();
			idle();
			assertTrue(onScreen(act, shown[i]));
		}

		View menuView = act.findViewById(R.id.maintab_menu);
		// The menu fragment starts hidden; the home menu item opens it.
		assertFalse(menuView.isShown());
		shadowOf(act).clickMenuItem(android.R.id.home);
		idle();
		assertTrue(onScreen(act, R.id.maintab_menu));
		ListView entries = ((ListFragment) act.getSupportFragmentManager().findFragmentById(R.id.maintab_menu)).getListView();
		// Entry 0 starts SettingsActivity and closes the menu.
		click(entries, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertFalse(menuView.isShown());
		// The log entry, entry 1, shows the stored "sigcare_logging" text as its dialog message.
		prefs.edit().putString("sigcare_logging", "Widget triggering SigCare...").commit();
		click(entries, 1);
		assertEquals("Widget triggering SigCare...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Entry 4 shows a dialog whose message starts with the package's versionName.
		click(entries, 4);
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(version));

		// The trial ran out: this screen and the widgets lead to the trial screen.
		prefs.edit().putLong(MainTabActivity.FIRST_START, System.currentTimeMillis() - 169 * HOUR).commit();
		Activity again = Robolectric.buildActivity(MainTabActivity.class, launch).setup().get();
		assertEquals(AdActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertTrue(prefs.getBoolean("trialexpired", false));
		// After expiry, the widget reset broadcast opens MainTabActivity, which in turn forwards
		// to the trial screen.
		app.sendBroadcast(new Intent("elsadex.trial_sc.intent.action.1x1.RESET"));
		idle();
		assertEquals(MainTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trialCountsHoursSinceFirstStartAgainstBalance() {
		// The first check records FIRST_START, so it is nonzero afterwards.
		assertFalse(MainTabActivity.isTrialExpired(app));
		assertTrue(prefs.getLong(MainTabActivity.FIRST_START, 0) > 0);
		// 200 hours used; the "proenabled" flag does not stop the trial from expiring.
		prefs.edit().putLong(MainTabActivity.FIRST_START, System.currentTimeMillis() - 200 * HOUR)
				.putBoolean("proenabled", true).commit();
		assertTrue(MainTabActivity.isTrialExpired(app));
		// An offer of AdActivity extended the trial past the hours used.
		prefs.edit().putLong("trialbalance", 168 + 48).commit();
		assertFalse(MainTabActivity.isTrialExpired(app));
		assertFalse(prefs.getBoolean("trialexpired", true));
	}

	@Test
	public void screenLeftOpenPastTheTrialOpensTrialScreenOnReturn() {
		ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class).setup();
		prefs.edit().putLong(MainTabActivity.FIRST_START, System.currentTimeMillis() - 169 * HOUR).commit();
		// Expiry is checked again when a stopped screen is restarted, not only at creation.
		screen.pause().stop().restart();
		assertEquals(AdActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void settingTheClockBackGivesNoHoursBack() {
		// Only 100 hours have passed on the clock, yet the trial counts as expired, because
		// LAST_SEEN 100 hours ahead stretches the span since FIRST_START to 200 hours.
		long now = System.currentTimeMillis();
		prefs.edit().putLong(MainTabActivity.FIRST_START, now - 100 * HOUR)
				.putLong(MainTabActivity.LAST_SEEN, now + 100 * HOUR).commit();
		assertTrue(MainTabActivity.isTrialExpired(app));
	}

	@Test
	public void proOpensTheWebPageWhenNoStoreAppTakesIt() {
		Activity act = Robolectric.setupActivity(Activity.class);
		// With activity checking on, startActivity fails for intents that nothing resolves; only
		// the web URL gets a resolver here.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=elsadex.sc"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// pro() must fall back to opening the web page and must not write "proenabled".
		MainTabActivity.pro(act);
		assertEquals(web.getData(), shadowOf(act).getNextStartedActivity().getData());
		assertFalse(prefs.contains("proenabled"));
	}
}
