/*
 * Runs the measurement path end to end. A local ProfileServer serves a profile, and its URL is
 * stored in the tracer's preferences before the app's service starts. The test reaches the
 * MeasurementTracer by reflection through the worker thread and waits until the profile has
 * loaded. Inside one 5 s window it drives telephony state, a GPS fix, feedback, a measurement and
 * user data. It then reads the stored report from MeasureStore and checks its fields. Next it
 * stops the server so an upload fails, restarts it on the same port, and sees the batch sent and
 * deleted. Finally it stops the service and finds the following report.
 */
package com.obletia.tracer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obletia.client.Obletia;
import com.obletia.client.ObletiaFeedback;
import com.obletia.client.ObletiaMeasurement;
import com.obletia.measure.MeasureRecord;
import com.obletia.measure.MeasureStore;
import com.obletia.server.ProfileServer;
import com.obletia.service.ObletiaService;
import com.obletia.util.Clock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

/** The measurement engine as the app starts it: telephony and fixes -> report -> MeasRecords -> upload. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementPathTest {

	/**
	 * TIME_SAMPLING of 5 matches the 5000 ms windows that the test lines up with below; the single
	 * NET_LIST entry is for the operator ID that the telephony shadow is given.
	 */
	static final String PROFILE = "{\"PROFILE_ID\":\"p7\",\"FLUSH_PERIOD\":60,\"NET_LIST\":["
			+ "{\"TYPE\":\"ID\",\"ID\":\"26201\",\"TIME_SAMPLING\":5,\"DIST_SAMPLING\":5000,\"MAX_POS_DEV\":500}]}";

	@BeforeClass
	public static void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void noRealServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Found by its thread class name at the start of the test; every helper below idles it.
	 */
	Looper worker;

	/**
	 * Posting and then idling runs the listener calls on the worker thread, the same thread as the
	 * tracer's other work, and finishes them before the test goes on.
	 */
	void onWorker(Runnable r) {
		new Handler(worker).post(r);
		shadowOf(worker).idle();
	}

	/**
	 * Moves the worker's clock by milliseconds so its timers fire, then idles main to deliver
	 * whatever the worker posted there.
	 */
	void advance(long ms) {
		shadowOf(worker).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the HTTP threads answer, then runs what they posted to the worker. */
	void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(worker).idle();
		}
	}

	/**
	 * Puts the Parcelable when one is given, otherwise the string, under the key. Both loopers are
	 * idled so the service has handled the message before the next step.
	 */
	void send(Messenger service, int what, String key, android.os.Parcelable value, String text) throws Exception {
		Message msg = Message.obtain(null, what);
		Bundle data = new Bundle();
		if (value != null)
			data.putParcelable(key, value);
		else
			data.putString(key, text);
		msg.setData(data);
		service.send(msg);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(worker).idle();
	}

	/**
	 * Returns null if the connection was not delivered during that single idle.
	 */
	IBinder bind() {
		final IBinder[] binder = new IBinder[1];
		app.bindService(new Intent(app, ObletiaService.class), new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
			@Override public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		return binder[0];
	}

	/**
	 * Reads only fields declared on the object's own runtime class; a field from a superclass
	 * raises NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static SignalStrength gsm(int dbm) {
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(dbm, 0, Integer.MAX_VALUE),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
	}

	/**
	 * The report's first SMPL_MEAS entry; with one serving cell, that is the cell under test.
	 */
	static JSONObject cell(JSONObject report) throws Exception {
		return report.getJSONArray("SMPL_MEAS").getJSONObject(0);
	}

	@Test
	public void theCurrentCellIsReportedStoredAndUploaded() throws Exception {
		// Port 0 is passed, and the port actually used is read back from getUrl further down.
		ProfileServer server = new ProfileServer(0, PROFILE);
		// Written before the service starts, so the tracer finds this URL when it loads settings
		// and fetches the profile.
		app.getSharedPreferences("com.obletia.service.meastracer", Context.MODE_PRIVATE).edit()
				.putString("ServerUrl", server.getUrl()).commit();
		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		final ShadowTelephonyManager stm = shadowOf(tm);
		// Operator 26201 with LAC 1234 and CID 567 gives the cell ID "26201.1234.567" checked
		// below. The operator split into 262 and 01 gives HMCC and HMNC.
		stm.setSimState(TelephonyManager.SIM_STATE_READY);
		stm.setSimOperator("26201");
		stm.setNetworkOperator("26201");
		stm.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		GsmCellLocation here = new GsmCellLocation();
		here.setLacAndCid(1234, 567);
		stm.setCellLocation(here);
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		stm.setServiceState(inService);

		// the app has started the library (SigApplication -> Obletia.start); the service runs once bound
		shadowOf(app).grantPermissions(ObletiaService.getRequiredPermissions());
		shadowOf(Looper.getMainLooper()).idle();
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getClass().getName().endsWith("ObletiaService$WorkerThread"))
				worker = l;
		settle();
		// The worker thread's service field, then that service's measureTracer field.
		final MeasurementTracer tracer = (MeasurementTracer) field(field(worker.getThread(), "service"), "measureTracer");
		// Up to 100 settles, about 50 s of real time, for the profile download to finish.
		for (int i = 0; i < 100 && !tracer.settings.hasProfile(); i++)
			settle();
		assertEquals("p7", tracer.settings.profileId);
		assertEquals(1, server.profileRequests.size());
		// The one profile request carried the session's terminal ID.
		assertEquals(tracer.session.terminalId, server.profileRequests.get(0));

		final Messenger service = new Messenger(bind());
		// start at the beginning of a 5 s window, so all below lands in one window
		while (Clock.currentTime() % 5000 > 500)
			Thread.sleep(20);
		// This 5 m GPS fix supplies SMPL_LAT 48.2 and the QPOS_GPS entry under "10".
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2);
		fix.setLongitude(16.37);
		fix.setAccuracy(5f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(worker).idle();
		// The end of the current 5000 ms window; for example, at 1000000300 it gives 1000000300 −
		// 300 + 5000 = 1000005000.
		final long windowEnd = Clock.currentTime() - Clock.currentTime() % 5000 + 5000;

		// The engine's own listener is called directly, because the shadow does not produce these
		// callbacks.
		final PhoneStateListener listener = tracer.engine.stateListener;
		onWorker(new Runnable() { public void run() {
			// A GSM level of -75 dBm, an off-hook call and a connected data link together yield
			// STATE "CALL+SESSION". 100000 received bytes is the baseline.
			stm.setSignalStrength(gsm(-75));
			stm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
			ShadowTrafficStats.setMobileRxBytes(100000);
			listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
		} });
		advance(100);
		// Received bytes grow by 200 × 1024 = 204800, the DATA_DLV value expected below.
		ShadowTrafficStats.setMobileRxBytes(100000 + 200 * 1024);
		advance(1000);
		// The call going idle produces CALL_END 1, to match the CALL_START 1 from going off-hook.
		onWorker(new Runnable() { public void run() {
			listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_NONE);
			stm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		} });
		// Codes 201, 202 and 5 carry feedback, a 35 ping measurement and user data. FB and FB_PING
		// land in this report, while "u-42" shows up only in the next one.
		send(service, 201, "feedback", new ObletiaFeedback(Obletia.FeedbackCause.CALL_DROPPED, System.currentTimeMillis()), null);
		send(service, 202, "measurement", new ObletiaMeasurement(Obletia.MeasurementCause.MEAS_PING_TIME, 35, System.currentTimeMillis()), null);
		send(service, 5, "user_data", null, "u-42");

		// the window closes at its end: its report goes into MeasRecords
		while (Clock.currentTime() < windowEnd)
			Thread.sleep(20);
		// The wall clock has already passed windowEnd; advancing the worker then fires the
		// window-closing timer.
		advance(5000);
		// Opens the same database file as the tracer, to read what it stored.
		MeasureStore store = new MeasureStore(app, "com.obletia.service.meastracer.db");
		List<MeasureRecord> stored = store.fetch(10);
		assertEquals(1, stored.size());
		JSONObject report = new JSONObject(stored.get(0).json);
		assertEquals(tracer.session.terminalId, report.getString("TERMINAL_ID"));
		// User data sent during this window is not in this window's report.
		assertFalse(report.has("USER_DATA"));
		assertEquals("262", report.getString("HMCC"));
		assertEquals("01", report.getString("HMNC"));
		assertEquals(48.2, report.getDouble("SMPL_LAT"), 1e-9);
		JSONObject c = cell(report);
		assertEquals("26201.1234.567", c.getString("ID"));
		assertEquals("GSM", c.getString("NET"));
		assertTrue(c.getJSONObject("G_RSSI").has("-75"));
		assertTrue(c.getJSONObject("TYPE").has("EDGE"));
		assertTrue(c.getJSONObject("STATE").has("CALL+SESSION"));
		assertTrue(c.getJSONObject("QPOS_GPS").has("10"));
		assertEquals("1", c.getString("CALL_START"));
		assertEquals("1", c.getString("CALL_END"));
		assertEquals("204800", c.getString("DATA_DLV"));
		assertEquals("1", c.getJSONObject("FB").getString("CALL_DROPPED"));
		assertEquals("1", c.getJSONObject("FB_PING").getString("35"));

		// a failed upload keeps the batch; the next one sends it and deletes what was sent
		int port = Integer.parseInt(server.getUrl().replaceAll(".*:", ""));
		// With the server gone, advancing 15 minutes lets an upload attempt fail, and the stored
		// record must still be there.
		server.stop();
		advance(15 * 60 * 1000);
		settle();
		assertEquals(stored.get(0).json, store.fetch(1).get(0).json);
		// The same port is reused because the tracer keeps the URL that was stored earlier.
		server = new ProfileServer(port, PROFILE);
		advance(60 * 1000);
		// Up to 100 settles for the retried upload to arrive at the server.
		for (int i = 0; i < 100 && server.batches.isEmpty(); i++)
			settle();
		settle();
		// The uploaded entry matches the stored report exactly.
		assertEquals(report.toString(), new JSONArray(server.batches.get(0)).getJSONObject(0).toString());
		// No remaining record has the uploaded record's id, so the sent record was deleted.
		for (MeasureRecord left : store.fetch(10))
			assertNotEquals(stored.get(0).id, left.id);

		// stop stores the open window; the user data reached the report after the first
		service.send(Message.obtain(null, 2));
		// Code 2 stops the service and stores the open window. The next report may already be
		// uploaded or still stored, so both sources are gathered.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(worker).idle();
		List<JSONObject> later = new ArrayList<JSONObject>();
		for (String batch : server.batches)
			for (int i = 0; i < new JSONArray(batch).length(); i++)
				later.add(new JSONArray(batch).getJSONObject(i));
		for (MeasureRecord left : store.fetch(10))
			later.add(new JSONObject(left.json));
		JSONObject next = null;
		// The following report is the one whose SMPL_START equals the first report's SMPL_END; if
		// several match, the last one wins.
		for (JSONObject r : later)
			if (r.getString("SMPL_START").equals(report.getString("SMPL_END")))
				next = r;
		assertNotNull(next);
		assertEquals("u-42", next.getString("USER_DATA"));
		store.close();
		server.stop();
	}
}
