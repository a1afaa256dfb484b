/*
 * Drives the main screen's reset button through Network.Refresh with the main looper clock: Wi-Fi
 * goes off and the button is disabled at once, then status texts, a notification and a log entry
 * follow at set delays. The second test feeds a strong signal during the reset and checks that the
 * success text also survives an activity recreate, and that a signal change after the reset has
 * ended changes nothing.
 */
package elsadex.trial_sc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The main screen's reset button runs Network.Refresh. */
@RunWith(RobolectricTestRunner.class)
public class NetworkResetTest {

	@Test
	public void resetButtonRunsRefreshCycle() {
		Application app = RuntimeEnvironment.getApplication();
		// The operator name "Op" appears in the status texts asserted below.
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Op");
		// A connected Wi-Fi network, so the reset has Wi-Fi to switch off and restore.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);

		MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// On the first start the screen shows the info dialog; it is dismissed before the button
		// is used.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(app.getString(R.string.info), shadowOf(info).getMessage().toString());
		info.dismiss();

		a.findViewById(R.id.buttonnetboost).performClick();
		// The click switches Wi-Fi off and disables the button at once, before any looper time
		// passes.
		assertFalse(wifi.isWifiEnabled());
		assertFalse(a.findViewById(R.id.buttonnetboost).isEnabled());
		TextView status = (TextView) a.findViewById(R.id.textViewNet);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("Refreshing current Op connection...", status.getText().toString());

		// 8.2 s in, Wi-Fi is back, the button is enabled again, and the reset notification and the
		// log entry exist.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(a.findViewById(R.id.buttonnetboost).isEnabled());
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Utils.NOTIFICATION_ID_RESET));
		assertTrue(app.getSharedPreferences("sigcare_pref", 0).getString("sigcare_logging", "")
				.endsWith(":\nRunning SigCare algorith from app home..."));

		// At about 12.2 s the status reads connected; at about 60.2 s it reads the success
		// message.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("Op connected.", status.getText().toString());
		ShadowLooper.idleMainLooper(48, TimeUnit.SECONDS);
		assertEquals("Signal reset successful, Wait 1 minute for stable signal.", status.getText().toString());
	}

	@Test
	public void aGoodSignalDuringTheResetEndsItWithTheSuccessMessageAcrossARotation() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkOperatorName("Op");
		// No Wi-Fi info here, so the reset runs without a Wi-Fi network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		String success = "Signal reset successful for Op, Wait 1 minute for stable signal.";
		screen.get().findViewById(R.id.buttonnetboost).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// A 4-bar reading during the reset makes the status name the operator in the success text
		// after 16 s.
		shadowOf(tm).setSignalStrength(AutoResetTest.gsm(4));
		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		assertEquals(success, ((TextView) screen.get().findViewById(R.id.textViewNet)).getText().toString());

		// a rotation in the next reset keeps its listener, which no longer listens once it has ended
		screen.get().findViewById(R.id.buttonnetboost).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// The screen is recreated mid-reset; the new screen's status view must still end with the
		// success text.
		screen.recreate();
		shadowOf(tm).setSignalStrength(AutoResetTest.gsm(3));
		ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
		TextView status = (TextView) screen.get().findViewById(R.id.textViewNet);
		assertEquals(success, status.getText().toString());
		// A 4-bar reading after the reset has ended leaves the text as it is.
		shadowOf(tm).setSignalStrength(AutoResetTest.gsm(4));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(success, status.getText().toString());
	}
}
