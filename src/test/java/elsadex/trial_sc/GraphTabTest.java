/*
 * Checks the graphs tab of MainTabActivity: history graphs built from records saved in
 * "sigcare_pref", a live signal graph fed once a second, the analysis button and the toast shown
 * when there is too little data. Records are written the way SignalInfo's save button writes them,
 * the tab is opened by clicking its header, and each graph is drawn onto a bitmap canvas whose
 * shadow records the rectangles, texts and circles that were drawn. Bars are found by their fill
 * colour and compared by their top edge, where a smaller value means a taller bar.
 */
package elsadex.trial_sc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class GraphTabTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("sigcare_pref", 0);
	/**
	 * The four containers that each hold one history graph once enough records exist.
	 */
	private static final int[] HISTORY = { R.id.graphtime_bar, R.id.graphtime_power, R.id.graph_wifi, R.id.graph_data };

	private static void idle(int seconds) {
		// Advances the main looper's clock and runs everything due in that span, including
		// repeating one-second updates.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Saves records as SignalInfo's save button does: bars[k] at date dates[k]. */
	private void save(int[] bars, long[] dates) {
		// Record k gets the name "t"+date, (-100 + 10*bars) dBm and 10*bars Mbps; for example 3
		// bars at date 3000 gives "t3000", "-70 dBm", "3" and "30 Mbps".
		for (int k = 0; k < bars.length; k++)
			new SigInfo("t" + dates[k], "---", "---", "---", "OP", "GSM", (-100 + 10 * bars[k]) + " dBm", "" + bars[k],
					"mobile (LTE)", "---", "---", (10 * bars[k]) + " Mbps", true, dates[k], 13000).saveSigInfo(prefs);
	}

	private ActivityController<MainTabActivity> screen;

	private MainTabActivity graphsTab() {
		// setup() runs create, start and resume; the controller is kept so a test can drive the
		// screen's lifecycle later.
		screen = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity act = screen.get();
		// Clicking the third tab header shows the graphs; one idle second lets the posted graph
		// work finish.
		act.findViewById(R.id.maintab_tab3).performClick();
		idle(1);
		return act;
	}

	/** Draws the graph the container holds and returns what it drew. */
	private static ShadowCanvas draw(MainTabActivity act, int container) {
		ViewGroup box = (ViewGroup) act.findViewById(container);
		// A container must hold exactly one graph view, so this also fails when a graph was added
		// twice or never.
		assertEquals(1, box.getChildCount());
		View graph = box.getChildAt(0);
		// The bitmap takes the view's laid-out size, so the drawn coordinates match what the
		// screen shows.
		Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		return shadowOf(canvas);
	}

	private static List<Float> barTops(ShadowCanvas canvas) {
		List<Float> tops = new ArrayList<>();
		// Only rectangles painted with the bar colour count, which skips grid and background
		// rectangles.
		for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++)
			if (canvas.getDrawnRect(i).paint.getColor() == Color.argb(120, 91, 193, 166))
				tops.add(canvas.getDrawnRect(i).top);
		return tops;
	}

	@Test
	public void graphsTabDrawsSavedRecordsOldestFirstAndTheLiveSignal() {
		// The dates are out of order, so drawing oldest first must reorder the bars to 1, 2, 3, 4.
		save(new int[] { 3, 1, 4, 2 }, new long[] { 3000, 1000, 4000, 2000 });
		MainTabActivity act = graphsTab();
		// Drawing every history container first checks that each holds exactly one graph.
		for (int id : HISTORY)
			draw(act, id);
		// Bars rise from the oldest record (1 bar) to the newest (4 bars), after the zero anchor.
		ShadowCanvas bars = draw(act, R.id.graphtime_bar);
		List<Float> tops = barTops(bars);
		// Index 0 is the zero anchor, so the tops of indices 1 to 4 must shrink each time, e.g.
		// the 1-bar record's top lies below the 2-bar record's.
		for (int i = 1; i < 5; i++)
			assertTrue(tops.toString(), tops.get(i) < tops.get(i - 1));
		// An LTE record's bar reaches the line of the "LTE" label.
		ShadowCanvas data = draw(act, R.id.graph_data);
		// The label's baseline minus a third of its text size gives its visual middle, which must
		// lie within 0.5 px of the fifth bar's top.
		for (int i = 0; i < data.getTextHistoryCount(); i++)
			if (data.getDrawnTextEvent(i).text.equals("LTE"))
				assertEquals(data.getDrawnTextEvent(i).y - data.getDrawnTextEvent(i).paint.getTextSize() / 3,
						barTops(data).get(4), 0.5);
		// x labels name the records' times through the tab's formatter, oldest first up to the newest.
		List<String> times = new ArrayList<>();
		for (int i = 0; i < bars.getTextHistoryCount(); i++)
			if (bars.getDrawnTextEvent(i).text.startsWith("t"))
				times.add(bars.getDrawnTextEvent(i).text);
		assertEquals("t1000", times.get(0));
		assertEquals("t4000", times.get(times.size() - 1));

		// The live graph, after the screen was left and shown again: one point a second from the
		// latest signal reading, the last 49 kept.
		screen.pause().stop().restart().start().resume();
		// 29 seconds with no reading, then 40 with the -73 dBm reading: of the 69 points, the 49
		// kept are the last 9 before the reading and the 40 after it.
		idle(29);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays
				.<CellSignalStrength>asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
		idle(40);
		ShadowCanvas live = draw(act, R.id.graphtime_power_live);
		assertEquals(49, live.getCirclePaintHistoryCount());
		// The oldest kept points are from before the reading, the newest show it.
		assertTrue(live.getDrawnCircle(48).centerY < live.getDrawnCircle(0).centerY);
	}

	@Test
	public void analysisButtonTogglesLoggingAndItsRowWithoutAddingGraphs() {
		// Four records are enough to build the history graphs, unlike the three in the toast test.
		save(new int[] { 1, 2, 3, 4 }, new long[] { 1, 2, 3, 4 });
		MainTabActivity act = graphsTab();
		View row = act.findViewById(R.id.lin_graph_analysis_buts);
		assertEquals(View.VISIBLE, row.getVisibility());
		// Turning analysis on stores the flag, hides the button row and schedules the AlarmLogger
		// alarm.
		act.findViewById(R.id.button_graphanalysis).performClick();
		assertTrue(prefs.getBoolean("sigcare_analysisonoff", false));
		assertEquals(View.GONE, row.getVisibility());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		boolean logger = false;
		// Any scheduled alarm whose saved intent targets AlarmLogger is enough.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			logger |= shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmLogger.class.getName());
		assertTrue(logger);
		// Turning analysis off shows the row again; each history container still holds a single
		// graph, not a second copy.
		act.findViewById(R.id.button_graphanalysis).performClick();
		assertEquals(View.VISIBLE, row.getVisibility());
		for (int id : HISTORY)
			assertEquals(1, ((ViewGroup) act.findViewById(id)).getChildCount());
	}

	@Test
	public void fewerThanFourRecordsShowTheToastAndNoHistoryGraphs() {
		// Three records fall short, so the tab shows the not_enough_data toast and leaves the
		// history containers empty.
		save(new int[] { 1, 2, 3 }, new long[] { 1, 2, 3 });
		MainTabActivity act = graphsTab();
		assertEquals(app.getString(R.string.not_enough_data), ShadowToast.getTextOfLatestToast());
		for (int id : HISTORY)
			assertEquals(0, ((ViewGroup) act.findViewById(id)).getChildCount());
		// draw() asserts one child, so the live graph is still built without saved records.
		assertNotNull(draw(act, R.id.graphtime_power_live));
	}
}
