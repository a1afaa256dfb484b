/*
 * Tests SmartPositionManager on its own, without the service. Each test builds a manager for a
 * preferences name and a mode, and attaches a listener that keeps the last SmartLocation handed
 * out. Fixes are fed through ShadowLocationManager, and the main looper's clock is advanced to
 * reach time-based transitions. The tests cover three things: the state walk in balanced mode; how
 * the mode and the enabled providers choose the state; and whether state saved under a preferences
 * name is restored, depending on its saved push_time.
 */
package com.obletia.smartposition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.obletia.smartposition.SmartPosition.Mode;
import com.obletia.smartposition.SmartPosition.SourceType;
import com.obletia.smartposition.SmartPosition.State;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** State rules of the position manager, on fixes given to the device's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class SmartPositionManagerTest {

	/**
	 * The same preferences name that ServiceHandlerTimerTest reads; only the restore test persists
	 * under it, and the other tests pass "".
	 */
	static final String PREFS = "com.obletia.service.smartposition";

	final Application app = RuntimeEnvironment.getApplication();
	final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Shared by every manager built in one test, so it holds whatever the most recent manager
	 * handed out.
	 */
	SmartLocation handedOut;

	/**
	 * Both providers start enabled in every test; modeAndProvidersChooseTheState turns them off
	 * part way through.
	 */
	@Before
	public void providersOn() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/**
	 * Mode and listener are set directly on the fields after construction, before the caller calls
	 * start.
	 */
	SmartPositionManager manager(String prefs, Mode mode) {
		SmartPositionManager m = new SmartPositionManager(app, prefs);
		m.mode = mode;
		m.listener = new SmartPositionListener() {
			@Override public void onStateChanged(State state, Mode mode) { }
			@Override public void onLocation(SmartLocation location) { handedOut = location; }
			@Override public void onSourceLocation(SourceType source, Location location) { }
		};
		return m;
	}

	/**
	 * Longitude stays at 16.37, so only latitude sets the distance: one degree is about 111 km, so
	 * 0.00001° is about 1 m and 0.0045° is about 500 m. The elapsed-realtime stamp comes from
	 * SystemClock, which advances with idleFor, so fixes age with simulated time. The idle
	 * delivers the fix to the manager.
	 */
	void fix(String provider, double lat, float acc) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(16.37);
		l.setAccuracy(acc);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the simulated clock forward and runs the delayed messages that become due, such as the
	 * manager's timers.
	 */
	void advance(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void balancedWalksFromSearchToGpsToFixedAndBack() {
		SmartPositionManager m = manager("", Mode.BALANCED);
		m.start();
		assertEquals(State.GPS_SEARCH_ACTIVE, m.state);

		fix(LocationManager.NETWORK_PROVIDER, 48.2, 800f);
		fix(LocationManager.GPS_PROVIDER, 48.2, 5f);
		assertEquals(State.GPS, m.state);
		assertEquals(SourceType.GPS, handedOut.getSource());

		// standing still: GPS within 10 m and a network fix for 90 s -> GPS is switched off
		for (int t = 0; t < 9 && m.state == State.GPS; t++) {
			// Each pass adds 10 s, so nine passes cover 90 s. The loop stops early once the state
			// leaves GPS, and the GPS fix at 48.20001 is about 1 m from the first one.
			advance(10);
			fix(LocationManager.GPS_PROVIDER, 48.20001, 5f);
			fix(LocationManager.NETWORK_PROVIDER, 48.2, 800f);
		}
		assertEquals(State.GPS_FIXED, m.state);
		// An empty request list for GPS shows that the manager has unregistered from the GPS
		// provider.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// network fixes 500 m away for 15 s: moving again, GPS searches
		for (int t = 0; t < 4 && m.state == State.GPS_FIXED; t++) {
			// A fix is given first, then 10 s pass, for up to four passes; 48.2045 is about 500 m
			// north of 48.2.
			fix(LocationManager.NETWORK_PROVIDER, 48.2045, 800f);
			advance(10);
		}
		assertEquals(State.GPS_SEARCH_ACTIVE, m.state);

		// no GPS fix for 180 s of search, a good network fix: GPS stops, the network watches
		for (int t = 0; t < 7 && m.state == State.GPS_SEARCH_ACTIVE; t++) {
			// Up to seven 30 s steps give 210 s, which passes the 180 s search limit with a fix
			// after each step.
			advance(30);
			fix(LocationManager.NETWORK_PROVIDER, 48.2045, 800f);
		}
		assertEquals(State.GPS_SEARCH_PASSIVE, m.state);
	}

	@Test
	public void modeAndProvidersChooseTheState() {
		// LOW_POWER skips GPS and starts straight in NETWORK; stop returns it to OFF.
		SmartPositionManager low = manager("", Mode.LOW_POWER);
		low.start();
		assertEquals(State.NETWORK, low.state);
		low.stop();
		assertEquals(State.OFF, low.state);

		SmartPositionManager balanced = manager("", Mode.BALANCED);
		balanced.start();
		assertEquals(State.GPS_SEARCH_ACTIVE, balanced.state);
		// The provider change reaches the manager only after the main looper is idled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.NETWORK, balanced.state);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.WAIT_SOURCE, balanced.state);
	}

	@Test
	public void savedStateIsRestoredUnlessOlderThanElevenMinutes() throws Exception {
		// The first manager saves its state under PREFS, and its GPS fix at 48.21 is what the
		// second manager hands out on start.
		SmartPositionManager first = manager(PREFS, Mode.BALANCED);
		first.start();
		fix(LocationManager.NETWORK_PROVIDER, 48.2, 800f);
		fix(LocationManager.GPS_PROVIDER, 48.21, 5f);
		assertEquals(State.GPS, first.state);
		first.stop();
		// On stop the manager hands out an invalid location.
		assertFalse(handedOut.isValid());

		SmartPositionManager second = manager(PREFS, Mode.BALANCED);
		second.start();
		assertEquals(State.GPS, second.state);
		assertEquals(48.21, handedOut.getLatitude(), 1e-9);
		second.stop();

		SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
		JSONObject saved = new JSONObject(prefs.getString("SmartPositionState", ""));
		// Moving push_time back 12 minutes makes the saved state older than eleven minutes. The
		// third manager therefore starts a fresh search, and the last location handed out stays
		// invalid instead of the saved 48.21.
		saved.put("push_time", saved.getLong("push_time") - 12 * 60 * 1000);
		prefs.edit().putString("SmartPositionState", saved.toString()).commit();
		SmartPositionManager third = manager(PREFS, Mode.BALANCED);
		third.start();
		assertEquals(State.GPS_SEARCH_ACTIVE, third.state);
		assertFalse(handedOut.isValid());
	}
}
