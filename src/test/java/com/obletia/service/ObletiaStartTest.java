/*
 * Checks that the library, once the application has started it, runs the position service and
 * reports to a subscriber over Messengers. Real-service binding is switched on for the class, so
 * bindService creates the actual ObletiaService. The test finds the service's worker looper,
 * binds, and registers a reply Messenger. It then reads replies by their what code: 102 carries
 * mode and state, and 103 carries the SmartLocation. Simulated network and GPS fixes move the
 * state from GPS search to GPS, and message 2 turns it off.
 */
package com.obletia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;

import elsadex.trial_sc.SigApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The library as the app starts it: SigApplication -> Obletia client -> ObletiaService. */
@RunWith(RobolectricTestRunner.class)
public class ObletiaStartTest {

	// Robolectric then creates and binds the real service for bindService.
	@BeforeClass
	public static void bindRealServices() {
		// The property must be set before any test binds, so it is set once per class; clearing it
		// afterwards keeps later test classes in the same JVM from inheriting it.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void noRealServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replies are copied with Message.obtain because the looper recycles the original Message once
	 * handleMessage returns.
	 */
	final List<Message> received = new ArrayList<Message>();
	/**
	 * Stays null until the test finds the worker thread; settle checks for null so it can run
	 * before that.
	 */
	Looper worker;

	/**
	 * Alternates main and worker idles three times, because work on one looper posts to the other:
	 * the client on main sends to the worker, and the service's replies come back to main. The
	 * last main idle delivers replies posted during the final worker idle into received.
	 */
	void settle() {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (worker != null)
				shadowOf(worker).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Scans from the end so the newest message with that code wins. For example, after the GPS
	 * fix, last(102) gives the GPS state and not the earlier GPS_SEARCH_ACTIVE one. It returns
	 * null when there is no match.
	 */
	Message last(int what) {
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).what == what)
				return received.get(i);
		return null;
	}

	/**
	 * Stamps only wall-clock time; unlike the manager test's helper, no elapsed-realtime value is
	 * set.
	 */
	static Location fix(String provider, double lat, double lon, float acc) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(acc);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void appStartRunsTheServiceWhichReportsStateAndLocationToASubscriber() throws Exception {
		assertTrue(app instanceof SigApplication);
		// Permissions are granted before the first idle, because that idle runs the client's
		// connect and the service start.
		shadowOf(app).grantPermissions(ObletiaService.getRequiredPermissions());
		shadowOf(Looper.getMainLooper()).idle(); // the client connects and sends 101, then 1
		// Matched by the thread's class-name suffix; if several loopers match, the last one found
		// is kept.
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getClass().getName().endsWith("ObletiaService$WorkerThread"))
				worker = l;
		assertNotNull("service worker thread", worker);

		// A one-element array lets the anonymous callback hand the binder out.
		final IBinder[] binder = new IBinder[1];
		app.bindService(new Intent(app, ObletiaService.class), new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
			@Override public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
		// Runs the queued onServiceConnected, so binder[0] is set before it is wrapped.
		settle();
		Messenger service = new Messenger(binder[0]);
		// Replies are handled on the main looper, so they reach received only when settle idles
		// main.
		Messenger reply = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { received.add(Message.obtain(msg)); }
		});
		service.send(ServiceMessage.createReplyMessage(reply, true));
		settle();

		ServiceMessage state = new ServiceMessage();
		state.message = last(102);
		assertNotNull(state.message);
		// Right after the subscription, the service reports BALANCED mode and an active GPS
		// search.
		assertEquals(SmartPosition.Mode.BALANCED, state.getMode());
		assertEquals(SmartPosition.State.GPS_SEARCH_ACTIVE.mValue, state.message.getData().getInt("state"));

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network fix comes first, then a 5 m GPS fix; after both, state 102 is GPS and the
		// 103 location is the GPS fix at 48.2001.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.2, 16.37, 800f));
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.2001, 16.3701, 5f));
		settle();

		state.message = last(102);
		assertEquals(SmartPosition.State.GPS.mValue, state.message.getData().getInt("state"));
		ServiceMessage location = new ServiceMessage();
		location.message = last(103);
		SmartLocation where = location.getLocation();
		assertTrue(where.isValid());
		assertEquals(48.2001, where.getLatitude(), 1e-9);
		assertEquals(SmartPosition.SourceType.GPS, where.getSource());

		// Code 2 stops positioning: the state becomes OFF and the last location handed out is
		// invalid.
		service.send(Message.obtain(null, 2));
		settle();
		state.message = last(102);
		assertEquals(SmartPosition.State.OFF.mValue, state.message.getData().getInt("state"));
		assertFalse(last(103).getData().<SmartLocation>getParcelable("smartlocation").isValid());
		worker.quitSafely(); // the service is never destroyed here; end its thread
	}
}
