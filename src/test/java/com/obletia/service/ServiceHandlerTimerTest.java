package com.obletia.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obletia.util.MessageFactory;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's periodic check: each run saves the position state, then waits one minute longer. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHandlerTimerTest {

	final Application app = RuntimeEnvironment.getApplication();

	long savedActiveTime() throws Exception {
		String saved = app.getSharedPreferences("com.obletia.service.smartposition", 0).getString("SmartPositionState", "{}");
		return new JSONObject(saved).optLong("active_time", -1);
	}

	void advance(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void periodicCheckBacksOffByAMinuteUpToTen() throws Exception {
		shadowOf(app).grantPermissions(ObletiaService.getRequiredPermissions());
		ServiceHandler handler = new ServiceHandler(app);
		handler.sendMessage(MessageFactory.create(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, savedActiveTime()); // waiting for a source: nothing saved yet

		advance(30);
		assertEquals(30000, savedActiveTime());
		advance(89);
		assertEquals(30000, savedActiveTime());
		advance(1); // 90 s after the first run
		assertEquals(120000, savedActiveTime());
		advance(150);
		assertEquals(270000, savedActiveTime());
		advance(2730); // runs 210, 270 ... 570 s apart: the tenth run is at 3000 s
		assertEquals(3000000, savedActiveTime());
		advance(599);
		assertEquals(3000000, savedActiveTime());
		advance(1); // capped at ten minutes
		assertEquals(3600000, savedActiveTime());
	}
}
