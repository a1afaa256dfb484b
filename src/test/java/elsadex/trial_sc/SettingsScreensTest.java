/*
 * Covers SettingsActivity and AutoSettingsDialog: their buttons write flags to "sigcare_pref" and
 * start or cancel the AlarmSmart, AlarmTime and AlarmLogger alarms, and their seek bars snap to
 * fixed stops and store a mapped value. Alarms and started services are looked up with
 * AutoResetTest's helpers. The seek bar test checks each stop both ways: dragging stores the value
 * and snaps the bar, and a fresh screen built from the stored value puts the bar back on the same
 * stop and highlights its label.
 */
package elsadex.trial_sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingsActivity and AutoSettingsDialog: buttons, seek bars and the auto/analysis alarms. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = app.getSharedPreferences("sigcare_pref", 0);

	static boolean scheduled(Class<?> receiver) {
		// An alarm counts as scheduled when one targets the receiver class.
		return AutoResetTest.alarm(receiver) != null;
	}

	static void drag(Activity a, int bar, int progress) {
		SeekBar b = (SeekBar) a.findViewById(bar);
		// Calls the bar's listener directly, as a user drag would (fromUser true); the listener
		// itself must move the bar to its stop.
		shadowOf(b).getOnSeekBarChangeListener().onProgressChanged(b, progress, true);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void settingsButtonsFlipPrefsAndStartOrStopAutoAndLogger() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With auto mode off, the mode row starts hidden.
		assertEquals(View.GONE, a.findViewById(R.id.lin_auto_mode).getVisibility());

		// Turning auto on starts PhoneService and SmartService and schedules AlarmSmart, since
		// smart mode is the default.
		click(a, R.id.button_auto);
		assertTrue(pref.getBoolean("sigcare_autoonoff", false));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lin_auto_smart).getVisibility());
		assertTrue(scheduled(AlarmSmart.class));
		assertNotNull(AutoResetTest.started(PhoneService.class));
		assertNotNull(AutoResetTest.started(SmartService.class));

		// smart -> time: the smart alarm goes, the time alarm comes
		click(a, R.id.button_auto_mode);
		assertEquals(1, pref.getInt("sigcare_automode", 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lin_auto_time).getVisibility());
		assertTrue(scheduled(AlarmTime.class));
		assertFalse(scheduled(AlarmSmart.class));

		// Turning auto off cancels the time alarm and hides the time row.
		click(a, R.id.button_auto);
		assertFalse(scheduled(AlarmTime.class));
		assertEquals(View.GONE, a.findViewById(R.id.lin_auto_time).getVisibility());

		click(a, R.id.button_analysis);
		assertTrue(scheduled(AlarmLogger.class));
		click(a, R.id.button_analysis);
		assertFalse(scheduled(AlarmLogger.class));
		assertEquals(View.GONE, a.findViewById(R.id.lin_analysis_intv).getVisibility());

		// The default of true in the read shows that the click wrote false.
		click(a, R.id.button_data);
		assertFalse(pref.getBoolean("sigcare_dataonoff", true));
	}

	@Test
	public void autoDialogFromWidgetButtonDrivesAutoMode() {
		// The widget's auto-reset broadcast opens AutoSettingsDialog, run here from the same
		// intent.
		app.sendBroadcast(new Intent("elsadex.trial_sc.intent.action.dark.AUTORESET"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(AutoSettingsDialog.class.getName(), i.getComponent().getClassName());
		AutoSettingsDialog d = Robolectric.buildActivity(AutoSettingsDialog.class, i).setup().get();

		click(d, R.id.button_auto);
		assertTrue(scheduled(AlarmSmart.class));
		// The threshold button stores a threshold of 1.
		click(d, R.id.button_threshold_sig_val);
		assertEquals(1, pref.getInt("sigcare_autotthresholdsmart", 0));
		// 12 falls in the stop that stores 10 (the table below has 9 and 17 mapping to 10 and 15).
		drag(d, R.id.auto_progressBarSmart, 12);
		assertEquals(10, pref.getInt("sigcare_autotrigsmart", 0));

		click(d, R.id.button_auto_mode);
		assertFalse(scheduled(AlarmSmart.class));
		assertTrue(scheduled(AlarmTime.class));
		// 90 lies in the top stop, which stores 360 (the table maps 81 to 360).
		drag(d, R.id.auto_progressBarTime, 90);
		assertEquals(360, pref.getInt("sigcare_autotrigtime", 0));

		click(d, R.id.button_auto);
		assertFalse(scheduled(AlarmTime.class));
		assertEquals(View.GONE, d.findViewById(R.id.lin_auto_mode).getVisibility());
	}

	/** Each bar snaps to its stop, stores the mapped value, and a new screen puts the bar back there. */
	@Test
	public void seekBarStopsAndTheirInverseMaps() {
		// Auto and analysis are both on, so the rows holding all three bars are shown.
		pref.edit().putBoolean("sigcare_autoonoff", true).putBoolean("sigcare_analysisonoff", true).commit();
		// {bar, label prefix, key, mode, dragged to, stored, snapped to}
		Object[][] cases = {
				{R.id.auto_progressBarSmart, "textsmart_", "sigcare_autotrigsmart", 0, new int[][] {{2, 1, 0}, {7, 5, 5}, {9, 10, 10}, {17, 15, 15}, {18, 20, 20}}},
				{R.id.auto_progressBarTime, "texttime_", "sigcare_autotrigtime", 1, new int[][] {{20, 15, 0}, {21, 30, 25}, {60, 60, 50}, {80, 180, 75}, {81, 360, 100}}},
				{R.id.analysis_progressBar, "analysis_", "sigcare_analysistrigtime", 1, new int[][] {{0, 10, 0}, {40, 20, 25}, {41, 30, 50}, {61, 60, 75}, {100, 180, 100}}}};
		for (Object[] c : cases) {
			// The mode chooses which auto row, smart or time, the new screen shows.
			pref.edit().putInt("sigcare_automode", (Integer) c[3]).commit();
			SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			for (int[] s : (int[][]) c[4]) {
				drag(a, (Integer) c[0], s[0]);
				assertEquals(s[1], pref.getInt((String) c[2], -1));
				assertEquals(s[2], ((SeekBar) a.findViewById((Integer) c[0])).getProgress());

				// A second screen reads the stored value and must set the bar to the same stop.
				SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
				assertEquals(s[2], ((SeekBar) again.findViewById((Integer) c[0])).getProgress());
				// Smart labels are named by the stored value and the others by the stop, e.g.
				// "textsmart_5" and "texttime_25".
				int label = SettingsActivity.getResId(c[1] + "" + (c[1].equals("textsmart_") ? s[1] : s[2]), R.id.class);
				assertEquals(app.getResources().getColor(R.color.color_text_dark),
						((TextView) again.findViewById(label)).getCurrentTextColor());
			}
		}
	}
}
