/*
 * Exercises the two automatic reset modes under Robolectric: smart mode arms a trigger alarm from
 * the live signal level, and time mode fires a periodic alarm that starts ServiceReset. All tests
 * share the "sigcare_pref" preferences and the shadow AlarmManager. The static helpers alarm,
 * started and gsm are also called from NetworkResetTest and SettingsScreensTest. The time-mode
 * test depends on PhoneService recording the call state in CALL_ACTIVE, which decides whether
 * ServiceReset toggles Wi-Fi or only logs and stops.
 */
package elsadex.trial_sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Smart and time auto modes, ServiceReset with PhoneService. */
@RunWith(RobolectricTestRunner.class)
public class AutoResetTest {

	/**
	 * The application, its preferences and its alarm shadow are created per test instance, so each
	 * test starts from Robolectric's fresh application state.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences pref = app.getSharedPreferences("sigcare_pref", 0);
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	/** The pending alarm of the receiver, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		// Matches an alarm by the class name in the component of the PendingIntent's saved intent,
		// so it finds the alarm of a receiver whatever action or extras it carries; when several
		// match, the first in the scheduled list wins.
		AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	/** The latest start of the service since the last look, or null. */
	static Intent started(Class<?> service) {
		// Each call pops started-service intents in queue order until one names the service; the
		// non-matching intents popped on the way are lost to later calls, while those after the
		// match stay queued.
		Intent s;
		while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (s.getComponent().getClassName().equals(service.getName()))
				return s;
		return null;
	}

	/**
	 * The fired alarm's broadcast is only queued on the main looper; the idle runs the receiver
	 * before the caller checks its effects.
	 */
	void fire(Class<?> receiver) {
		alarms.fireAlarm(alarm(receiver));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM signal whose getLevel() is the given bar count (0..4). */
	static SignalStrength gsm(int level) {
		// One RSSI value per bar count, indexed by level; the assert below confirms that getLevel
		// maps each entry back to its index.
		int[] rssi = {-111, -105, -100, -93, -80};
		SignalStrength s = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi[level]).build())).build();
		assertEquals(level, s.getLevel());
		return s;
	}

	@Test
	public void smartModeArmsTriggerAtThresholdAndTriggerStartsReset() {
		// Auto mode on with a 10-minute smart trigger; automode is left unset, which selects smart
		// mode here.
		pref.edit().putBoolean("sigcare_autoonoff", true).putInt("sigcare_autotrigsmart", 10).commit();
		Utils.StartAuto(app);
		assertNotNull(alarm(AlarmSmart.class));
		// The service is built from the intent StartAuto queued, so its signal listener is
		// registered before the signal is changed below.
		Robolectric.buildService(SmartService.class, started(SmartService.class)).create().startCommand(0, 1);

		shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(gsm(0));
		// The clock does not move between arming and this check: 10 * 60000 = 600000 ms past the
		// current elapsed realtime.
		assertEquals(SystemClock.elapsedRealtime() + 10 * 60000, alarm(AlarmSmartTrigger.class).triggerAtTime);
		fire(AlarmSmartTrigger.class);
		assertTrue(pref.getString("sigcare_logging", "").endsWith(":\nSmart mode triggering SigCare..."));
		assertNotNull(started(ServiceReset.class));
	}

	/** The trigger is armed at or below the stored threshold (0 or 1 bars) and disarmed above it. */
	@Test
	public void smartTriggerThresholdFromSignalLevel() {
		// A SmartService under test control, so destroy() can later check that it stops reacting
		// to the signal.
		ServiceController<SmartService> c = Robolectric.buildService(SmartService.class).create().startCommand(0, 1).startCommand(0, 2);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// Example {0, 1, 0}: with threshold 0, one bar is above the threshold, so no trigger alarm
		// may be pending.
		int[][] cases = {{0, 0, 1}, {0, 1, 0}, {1, 1, 1}, {1, 2, 0}, {1, 4, 0}}; // threshold, level, armed
		for (int[] k : cases) {
			// The threshold is written before the signal change so the listener reads the new
			// value when the change arrives.
			pref.edit().putInt("sigcare_autotthresholdsmart", k[0]).commit();
			shadowOf(tm).setSignalStrength(gsm(k[1]));
			// The failure message reads "level@threshold", e.g. "2@1".
			assertEquals(k[1] + "@" + k[0], k[2] == 1, alarm(AlarmSmartTrigger.class) != null);
		}
		c.destroy();
		// Zero bars would arm the trigger at threshold 1 (case {1, 0}); staying null shows destroy
		// unregistered the listener.
		shadowOf(tm).setSignalStrength(gsm(0));
		assertNull(alarm(AlarmSmartTrigger.class));
	}

	@Test
	public void timeModeLogsAndRunsOneResetCycleUnlessACallIsActive() {
		// automode 1 selects time mode, with a 30-minute period.
		pref.edit().putBoolean("sigcare_autoonoff", true).putInt("sigcare_automode", 1)
				.putInt("sigcare_autotrigtime", 30).commit();
		Utils.StartAuto(app);
		// 30 * 60000 = 1800000 ms from now; StartAuto also queues PhoneService, which is kept for
		// later in the test.
		assertEquals(SystemClock.elapsedRealtime() + 30 * 60000, alarm(AlarmTime.class).triggerAtTime);
		Intent phone = started(PhoneService.class);
		assertNotNull(phone);

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// A connected Wi-Fi network plus enabled Wi-Fi gives the reset something to switch off and
		// back on.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		// AsyncTask work runs inline on the calling thread, so the steps after fire() see its
		// results without waiting on a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		fire(AlarmTime.class);
		assertTrue(pref.getString("sigcare_logging", "").endsWith(":\nTime mode triggering SigCare..."));
		// ServiceReset is built from the intent the time receiver queued, then started.
		ServiceController<ServiceReset> r = Robolectric.buildService(ServiceReset.class, started(ServiceReset.class))
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wifi.isWifiEnabled());
		// Eight seconds into the cycle the next time alarm is pending again; two more seconds
		// bring Wi-Fi back.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertNotNull(alarm(AlarmTime.class)); // next time alarm armed again after 8 s
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(pref.getString("sigcare_logging", "").endsWith(":\nRunning SigCare algorith"));
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Utils.NOTIFICATION_ID_RESET));
		assertTrue(shadowOf(r.get()).isStoppedBySelf());
		r.destroy();
		// destroy() clears the flag that the service instance exists.
		assertFalse(ServiceReset.isInstanceCreated());

		// a ringing phone marks the call active: the next reset only logs and stops
		Robolectric.buildService(PhoneService.class, phone).create().startCommand(0, 1);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(pref.getBoolean(PhoneService.CALL_ACTIVE, false));
		// A second reset with no intent; with a call active it must leave Wi-Fi on and only log.
		ServiceController<ServiceReset> r2 = Robolectric.buildService(ServiceReset.class).create().startCommand(0, 2);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(pref.getString("sigcare_logging", "").endsWith(":\nA call is active, Not running SigCare algorith now!"));
		assertTrue(shadowOf(r2.get()).isStoppedBySelf());

		// an outgoing call marks it too; once idle, a reset runs on a device with no Wi-Fi info
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(pref.getBoolean(PhoneService.CALL_ACTIVE, false));
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// With Wi-Fi info removed, the third reset still runs and stops itself after a return to
		// IDLE.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		ServiceController<ServiceReset> r3 = Robolectric.buildService(ServiceReset.class).create().startCommand(0, 3);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(pref.getString("sigcare_logging", "").endsWith(":\nRunning SigCare algorith"));
		assertTrue(shadowOf(r3.get()).isStoppedBySelf());
	}

	/** Log entries carry Utils.getDateTime: the date's text, or "" when there is no time. */
	@Test
	public void logEntryDateText() {
		// 86400000 ms is one day after the epoch; the expected text is Date.toString() of that
		// instant.
		assertEquals(new Date(86400000L).toString(), Utils.getDateTime(86400000L));
		assertEquals("", Utils.getDateTime(null));
	}
}
