/*
 * Robolectric tests of the cell measurement engine under a four-rule profile loaded in setUp. They
 * cover how sampling windows open, align and close, how an operator code picks its rule, how a
 * report's counters become JSON, and which release cause ends a call. Tests set the operator and a
 * fix before entering a cell, because a window needs both a rule and a valid fix. Closed windows
 * and release causes are collected in the two lists.
 */
package com.obletia.cellstats;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obletia.client.Obletia;
import com.obletia.client.Obletia.ReleaseCause;
import com.obletia.measure.MeasureConfig;
import com.obletia.measure.ProfileLoader;
import com.obletia.smartposition.SmartPosition;
import com.obletia.util.Clock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the measurement engine rests on: windows, rule lookup, counters' JSON, call-drop causes. */
@RunWith(RobolectricTestRunner.class)
public class CellRulesTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Windows the tracker closed, in closing order.
	 */
	final List<SampleReport> closed = new ArrayList<SampleReport>();
	/**
	 * Causes passed to onCallReleased, in the order the calls ended.
	 */
	final List<ReleaseCause> released = new ArrayList<ReleaseCause>();
	ProfileLoader loader;
	CellSessionTracker tracker;

	@Before
	public void setUp() {
		MeasureConfig config = new MeasureConfig(app, "rules");
		loader = new ProfileLoader(config) {
			@Override public void onUpdate() { }
		};
		tracker = new CellSessionTracker(config, loader, (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)) {
			@Override public void onSessionClosed(SampleReport report) { closed.add(report); }
			@Override public void onCallStarted() { }
			@Override public void onCallReleased(ReleaseCause cause) { released.add(cause); }
			@Override public void onDownlinkTraffic(long peak, long avg) { }
			@Override public void onUplinkTraffic(long peak, long avg) { }
		};
		// The profile: an exact ID rule for 26201 (900 s windows), a pattern for other 262 codes
		// (120 s, DIST_SAMPLING 300), a pattern for 31 codes with no sampling values, and a CELL
		// rule for 20404.
		loader.load("{\"NET_LIST\":[{\"TYPE\":\"ID\",\"ID\":\"26201\",\"TIME_SAMPLING\":900},"
				+ "{\"TYPE\":\"REGEXP\",\"ID\":\"262.*\",\"TIME_SAMPLING\":120,\"DIST_SAMPLING\":300},"
				+ "{\"TYPE\":\"REGEXP\",\"ID\":\"31.*\"},{\"TYPE\":\"CELL\",\"ID\":\"20404\"}]}");
	}

	/**
	 * Sets the SIM and network operator to the same code, then forces the rule lookup again.
	 */
	void operator(String code) {
		tracker.simOperator.parse(code);
		tracker.networkOperator.parse(code);
		tracker.resolveCell(true);
	}

	/**
	 * A valid GPS fix; without one, startSession opens no window.
	 */
	void fix() {
		Location l = new Location("gps");
		l.setLatitude(48.2);
		l.setLongitude(16.37);
		l.setAccuracy(5f);
		tracker.location.setLocation(l, SmartPosition.SourceType.GPS);
	}

	/** In service on a cell of the given generation (1 GSM, 2 UMTS). */
	void inCell(int generation, int lac, int cid) {
		// Service state and generation are set before the cell change, so the tracker sees them
		// when it handles the new cell.
		tracker.serviceState = 0;
		tracker.generation = generation;
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		tracker.onCellLocationChanged(cell);
	}

	/**
	 * Advances Robolectric's system clock, which Clock.now reads.
	 */
	static void advance(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	@Test
	public void windowsAlignToTheSamplingTimeAndCloseWhenOverOrTheClockGoesBack() {
		operator("26201");
		fix();
		long before = Clock.currentTime();
		inCell(1, 1234, 567);
		SampleReport first = tracker.session;
		// The window starts on a multiple of 900000 ms, spans exactly one period and holds the
		// current wall time.
		assertEquals(0, first.sampleStart % 900000);
		assertEquals(900000, first.sampleEnd - first.sampleStart);
		assertTrue(first.sampleStart <= Clock.currentTime() && first.sampleEnd > before);
		// Cells are keyed as operator.lac.cid.
		assertNotNull(first.cellsById.get("26201.1234.567"));

		// Nothing closes inside the window.
		tracker.checkSessionExpiry();
		assertTrue(closed.isEmpty());
		// Reaching sampleEnd closes the window and at once opens the next one, since the rule and
		// the fix still hold.
		first.sampleEnd = Clock.currentTime();
		tracker.checkSessionExpiry();
		assertEquals(Arrays.asList(first), closed);
		SampleReport second = tracker.session;
		assertNotSame(first, second);
		// A start 60 s ahead of the wall clock, as after the clock is set back, also closes the
		// window.
		second.sampleStart = Clock.currentTime() + 60000;
		tracker.checkSessionExpiry();
		assertEquals(Arrays.asList(first, second), closed);

		// With the fix invalidated, startSession leaves no window open.
		tracker.endSession();
		tracker.location.invalidate();
		tracker.startSession();
		assertNull(tracker.session);
	}

	@Test
	public void theRuleIsTheOperatorsIdRuleElseAMatchingPattern() {
		operator("26201");
		// For 26201 the ID rule wins over the 262.* pattern. 26203 falls to the pattern, whose
		// maxPosDev defaults to 1000.
		assertEquals(900000, tracker.activeCell.timeSampling);
		operator("26203");
		assertEquals(120000, tracker.activeCell.timeSampling);
		assertEquals(300, tracker.activeCell.distSampling);
		assertEquals(1000, tracker.activeCell.maxPosDev);
		operator("31001");
		// A rule without TIME_SAMPLING gives one-day windows.
		assertEquals(24 * 3600 * 1000, tracker.activeCell.timeSampling);
		operator("20404");
		// A CELL rule yields no active rule, so the tracker is not ready. A three-digit code gets
		// no rule either.
		assertNull(tracker.activeCell);
		assertFalse(tracker.isReady());
		operator("262");
		assertNull(tracker.activeCell);

		// losing the rule closes the open window
		operator("26201");
		fix();
		inCell(1, 1234, 567);
		assertNotNull(tracker.session);
		operator("20404");
		assertEquals(1, closed.size());
		assertNull(tracker.session);
	}

	@Test
	public void countersWriteWhatTheyHoldUnderTheirKeys() throws Exception {
		SampleReport report = new SampleReport();
		report.operator.parse("26201");
		report.sampleEnd = 900000;
		CellMetrics cell = new CellMetrics("26201.1234.567");
		report.cellsById.put(cell.cellId, cell);
		cell.netType.setValue(3);
		// Integer.MAX_VALUE leaves the earlier value 3 in place, which is written below as LTE.
		cell.netType.setValue(Integer.MAX_VALUE);
		cell.visibility.start();
		cell.type.startKey(13);
		cell.state.reportCallState(1, 2);
		// Each timed counter spans this 1500 ms and is written as 2.
		advance(1500);
		cell.state.reportCallState(0, 0);
		cell.callStart.add(1);
		cell.callStart.add(1);
		// A zero count is not written, and neither is an Integer.MAX_VALUE key, so DATA_DLV and
		// G_RSSI are absent, like the untouched ROAMING, CALL_END and LOSS.
		cell.dataDlv.add(0);
		// Values fall into keyed buckets: this sample lands under 200, and speed 47 under 50.
		cell.dataDlrUsr.addDuration(150 * 1024, 1500);
		cell.speed.addDuration(47, 1000);
		cell.gRssi.startKey(Integer.MAX_VALUE);
		cell.feedbackState.increment(Obletia.FeedbackCause.CALL_DROPPED.toInt());

		JSONObject json = report.toJson();
		assertEquals("262", json.getString("HMCC"));
		// A sampleEnd of 900000 ms after the epoch is formatted as UTC ISO-8601.
		assertEquals("1970-01-01T00:15:00Z", json.getString("SMPL_END"));
		JSONObject c = json.getJSONArray("SMPL_MEAS").getJSONObject(0);
		assertEquals("LTE", c.getString("NET"));
		assertEquals("2", c.getString("VIS"));
		assertEquals("2", c.getJSONObject("TYPE").getString("LTE"));
		assertEquals("2", c.getJSONObject("STATE").getString("CALL+SESSION"));
		assertEquals("2", c.getString("CALL_START"));
		assertEquals("2", c.getJSONObject("DATA_DLR_USR").getString("200"));
		assertEquals("1", c.getJSONObject("SPEED").getString("50"));
		assertEquals("1", c.getJSONObject("FB").getString("CALL_DROPPED"));
		for (String absent : new String[] { "ROAMING", "DATA_DLV", "G_RSSI", "CALL_END", "LOSS" })
			assertFalse(absent, c.has(absent));
	}

	@Test
	public void aCallEndsWithTheFirstCauseThatAppliesAndDropsCountInTheCell() throws Exception {
		operator("26201");
		fix();
		inCell(1, 1234, 567);
		CallReleaseTracker calls = tracker.callTracker;
		// A 3 s call ends as FAILURE_TOO_SHORT; each later call lasts 6 s or more.
		calls.startCall();
		advance(3000);
		calls.endCall();

		// reset clears the last call's flags before the next one starts.
		calls.reset();
		calls.startCall();
		advance(10000);
		// Lost service during the call gives FAILURE_DROP_SERVICE.
		calls.serviceDropped = true;
		calls.endCall();

		calls.reset();
		calls.startCall();
		// A pending drop still set at the end gives FAILURE_DROP_QUALITY. If checkPendingDrop runs
		// before the end, as in the next call, it gives FAILURE_BAD_QUALITY instead.
		calls.markPendingDrop();
		advance(6000);
		calls.endCall();

		calls.reset();
		calls.startCall();
		calls.markPendingDrop();
		advance(6000);
		calls.checkPendingDrop();
		advance(1000);
		calls.endCall();

		calls.reset();
		calls.startCall();
		// A handover to a UMTS cell and back during the call gives FAILURE_DOWNGRADE and one
		// CALL_HO_OUT, and adds that cell to the report.
		inCell(2, 1234, 0x0123ABCD);
		inCell(1, 1234, 567);
		advance(10000);
		calls.endCall();

		calls.reset();
		calls.startCall();
		// With no flag set, a 10 s call ends NORMAL.
		advance(10000);
		calls.endCall();

		assertEquals(Arrays.asList(ReleaseCause.FAILURE_TOO_SHORT, ReleaseCause.FAILURE_DROP_SERVICE,
				ReleaseCause.FAILURE_DROP_QUALITY, ReleaseCause.FAILURE_BAD_QUALITY, ReleaseCause.FAILURE_DOWNGRADE,
				ReleaseCause.NORMAL), released);
		JSONObject c = tracker.session.toJson().getJSONArray("SMPL_MEAS").getJSONObject(0);
		// The report also holds the UMTS cell, and the test does not rely on the order of
		// SMPL_MEAS, so the cell is picked by ID.
		if (!c.getString("ID").equals("26201.1234.567"))
			c = tracker.session.toJson().getJSONArray("SMPL_MEAS").getJSONObject(1);
		// All six calls end in the first cell; two of the failures count as system drops.
		assertEquals("6", c.getString("CALL_END"));
		assertEquals("2", c.getString("CALL_DROP_SYS"));
		assertEquals("1", c.getString("CALL_HO_OUT"));
	}
}
