/*
 * Robolectric tests that drive MainTabActivity's signal tab, the logger service started by its
 * alarm, and the history tab. Before each test, device() grants location and phone-state
 * permissions and sets up a network-provider fix at 52.5/13.25, operator "Acme", a connected LTE
 * mobile network and Wi-Fi off. Every AsyncTask runs on one background thread. settle() waits for
 * that thread and drains the main looper, so that results posted back are on screen before the
 * assertions run. Tests feed signal readings through the TelephonyManager shadow, then read the
 * TextViews or the records stored in "sigcare_pref", which they parse back with SigInfo.
 */
package elsadex.trial_sc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The signal details tab, the timed logger service and the history tab, on a device with a fix and a signal. */
@RunWith(RobolectricTestRunner.class)
public class SignalScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests set the app's switches in this preferences file and read saved records from it; mode 0
	 * is MODE_PRIVATE.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("sigcare_pref", 0);
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/** AsyncTasks run on this thread, which has no Looper, as on a device. */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Set by openTab() or directly by a test; text(), tab() and typeAddress() need it set first.
	 */
	private MainTabActivity act;

	@Before
	public void device() {
		// Granted before any activity or service is built in a test, so their location and
		// telephony reads are permitted from the start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.25);
		// The provider is enabled and given a last known fix.
		// aFixOnlyFromADisabledProviderLeavesTheCoordinatesEmpty disables it again after this
		// method, because @Before runs first.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// The screen is expected to show this name in capitals, "ACME".
		shadowOf(tm).setNetworkOperatorName("Acme");
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true);
		// The subtype name and the type name set on the next line are the two parts of the
		// expected data type text "MOBILE (LTE)".
		lte.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
		// The type name is written by reflection because the test has no setter for it.
		ReflectionHelpers.setField(lte, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(lte);
		// Wi-Fi starts off, so the Wi-Fi rows are GONE on first open. The first test turns Wi-Fi
		// on later.
		wifi.setWifiEnabled(false);
		// Sends the background work of every AsyncTask to the single thread. What the tasks post
		// back waits in the main looper until a test idles it.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopThread() {
		// JUnit builds a new test instance, and so a new executor, for each test. Shutting the
		// thread down keeps it from outliving its test.
		background.shutdownNow();
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted. */
	private void settle() throws Exception {
		// The executor has one thread and runs tasks in order, so this empty task completes only
		// after every task queued before it.
		background.submit(() -> { }).get();
		// Runs the results posted back, plus anything posted with a delay of up to one second.
		// Those may start new AsyncTasks, so a second wait and idle follow.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		background.submit(() -> { }).get();
		shadowOf(getMainLooper()).idle();
	}

	private void openTab(int tab) throws Exception {
		// setup() takes the activity through create, start, resume and visible before the tab is
		// clicked.
		act = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		act.findViewById(tab).performClick();
		settle();
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private <T extends Fragment> T tab(Class<T> type) {
		// Returns the first added fragment of the given type, or null when that tab's fragment was
		// never added.
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		return null;
	}

	private static SignalStrength gsm(int rssiDbm) {
		// Only the GSM part carries a reading: an RSSI in dBm, bit error rate 0, and timing
		// advance unavailable (Integer.MAX_VALUE). The tests expect ASU = (dBm + 113) / 2, e.g.
		// -97 gives 8 asu and -89 gives 12.
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssiDbm, 0, Integer.MAX_VALUE),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
	}

	private static SignalStrength cdma(int dbm, int ecio) {
		// Only the CDMA dBm and Ec/Io carry values. The EVDO fields are left unavailable.
		return new SignalStrength(new CellSignalStrengthCdma(dbm, ecio, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE),
				new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(), new CellSignalStrengthNr());
	}

	private static void address(GPSTracker gps) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, "Unter den Linden 1");
		a.setAddressLine(1, "Berlin");
		// The Geocoder of the given GPSTracker answers every lookup with this one address. The
		// tests expect its two lines joined as "Unter den Linden 1, Berlin".
		shadowOf(gps.geocoder).setFromLocation(Collections.singletonList(a));
	}

	private void typeAddress(String typed) {
		// Clicking the location row opens the dialog at once, so it is the latest AlertDialog when
		// read on the next line.
		act.findViewById(R.id.Linearloc2).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editTextDialogUserInput)).setText(typed);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signalTabShowsTheReadingKeepsATypedAddressAndSavesIt() throws Exception {
		openTab(R.id.maintab_tab1);
		assertEquals("ACME", text(R.id.tVoperator2));
		// The test sets no phone type, so the technology reads GSM although the data network is
		// LTE.
		assertEquals("GSM", text(R.id.tVtechno2));
		assertEquals("MOBILE (LTE)", text(R.id.tVdatatype2));
		assertEquals("52.5", text(R.id.tVlat2));
		assertEquals("13.25", text(R.id.tVlong2));
		assertEquals(View.GONE, act.findViewById(R.id.tVwifirout1).getVisibility());

		// Wi-Fi comes on, the Geocoder knows the place, then the signal changes.
		WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setSSID("Home");
		shadowOf(home).setRssi(-55);
		shadowOf(home).setLinkSpeed(72);
		// The connection info is set before Wi-Fi is enabled, so the screen reads SSID, RSSI and
		// link speed once Wi-Fi comes on.
		shadowOf(wifi).setConnectionInfo(home);
		wifi.setWifiEnabled(true);
		// The address is registered before the signal change, so the lookup that the change starts
		// finds it.
		address(tab(SignalInfo.class).gps);
		shadowOf(tm).setSignalStrength(gsm(-97));
		settle();
		// -97 dBm gives (−97 + 113) / 2 = 8 asu, which is 3 bars.
		assertEquals("8 asu", text(R.id.tVsigstrength2));
		assertEquals("3", text(R.id.tVsigbar2));
		assertEquals("Unter den Linden 1, Berlin", text(R.id.tVloc2));
		assertEquals(View.VISIBLE, act.findViewById(R.id.tVwifirout1).getVisibility());
		assertEquals("72 Mbps", text(R.id.tVwifispeed2));

		typeAddress("Home office");
		// With the typed address just accepted, this reading and the later one must not replace it
		// with the geocoded address.
		shadowOf(tm).setSignalStrength(gsm(-91)); // its lookup is under way when OK is handled
		settle();
		shadowOf(tm).setSignalStrength(gsm(-89));
		settle();
		assertEquals("Home office", text(R.id.tVloc2));

		// Cleared so that the assertion after the save shows that the save click set the flag.
		SigHistory.needRefresh = false;
		act.findViewById(R.id.buttonSigInfoSave).performClick();
		// Splitting an empty string still gives one element, so the length check alone would not
		// prove a save. The parsed fields below do.
		String[] saved = prefs.getString(SigInfo.SIG_INFO_SAVED, "").split(SigInfo.CONST_ITEM_DELIMITER);
		assertEquals(1, saved.length);
		SigInfo si = new SigInfo(saved[0]);
		assertEquals("Home office", si.location);
		// From the last reading: -89 dBm gives (−89 + 113) / 2 = 12 asu and 4 bars.
		assertEquals("12", si.power);
		assertEquals("4", si.bars);
		assertEquals("72 Mbps", si.wifiSpeed);
		assertTrue(si.isUserSaved);
		assertEquals(13000, si.dataTypeInt);
		assertTrue(SigHistory.needRefresh);
		assertEquals(app.getString(R.string.savedsuc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signalBandsFollowGsmAsuAndCdmaDbmAndEcio() throws Exception {
		openTab(R.id.maintab_tab1);
		// Each row holds the dBm fed in, the expected ASU and the expected bars. The bars switch
		// at 3, 5, 8 and 12 asu.
		int[][] gsm = { { -109, 2, 0 }, { -107, 3, 1 }, { -103, 5, 2 }, { -91, 11, 3 }, { -89, 12, 4 } };
		for (int[] g : gsm) {
			// No settle() follows, so the texts must change within the listener call.
			shadowOf(tm).setSignalStrength(gsm(g[0]));
			assertEquals(g[1] + " asu", text(R.id.tVsigstrength2));
			assertEquals(Integer.toString(g[2]), text(R.id.tVsigbar2));
		}
		// The weaker of dBm and Ec/Io decides.
		int[][] cdma = { { -70, -80, 4 }, { -90, -80, 2 }, { -80, -140, 1 }, { -105, -80, 0 } };
		for (int[] c : cdma) {
			// E.g. -90 dBm with Ec/Io -80 gives 2 bars. -80 dBm with Ec/Io -140 gives 1, because
			// the Ec/Io band is the lower one there.
			shadowOf(tm).setSignalStrength(cdma(c[0], c[1]));
			assertEquals(c[0] + " dB", text(R.id.tVsigstrength2));
			assertEquals(Integer.toString(c[2]), text(R.id.tVsigbar2));
		}
	}

	@Test
	public void signalTabFollowsTheSignalAgainAfterTheScreenWasLeft() throws Exception {
		// The activity goes through a full pause, stop, restart and resume before the reading
		// arrives. The expected 12 asu shows the listener is active again.
		act = Robolectric.buildActivity(MainTabActivity.class).setup().pause().stop().restart().start().resume().get();
		shadowOf(tm).setSignalStrength(gsm(-89));
		assertEquals("12 asu", text(R.id.tVsigstrength2));
	}

	@Test
	public void aFixOnlyFromADisabledProviderLeavesTheCoordinatesEmpty() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		openTab(R.id.maintab_tab1);
		// A last known fix exists, but its provider is off, so the placeholders stay.
		assertEquals("---", text(R.id.tVlat2));
		assertEquals("---", text(R.id.tVloc2));
	}

	@Test
	public void anAddressOfFewerThanThreeCharactersIsRefused() throws Exception {
		openTab(R.id.maintab_tab1);
		// Read after the tab has settled, so the comparison below shows the refused entry changed
		// nothing.
		String before = text(R.id.tVloc2);
		typeAddress("ab");
		// Runs the main-looper work the OK click queued, including the toast.
		shadowOf(getMainLooper()).idle();
		assertEquals(app.getString(R.string.ad_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(before, text(R.id.tVloc2));
	}

	@Test
	public void loggerAlarmTakesOneAutoSavedSampleAndStops() throws Exception {
		prefs.edit().putBoolean("sigcare_analysisonoff", true).commit();
		// The alarm fired below must exist, so this call has to come after the switch is set on.
		Utils.startServiceLogger(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Switched off meanwhile: the alarm starts nothing.
		prefs.edit().putBoolean("sigcare_analysisonoff", false).commit();
		// Clears earlier service starts, so the null check below sees only what the alarm started.
		shadowOf(app).clearStartedServices();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		prefs.edit().putBoolean("sigcare_analysisonoff", true).commit();
		// The same alarm is still scheduled, and with the switch back on it starts the logger.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<ServiceLogger> logger = Robolectric.buildService(ServiceLogger.class, start).create()
				.startCommand(0, 1);
		settle();
		// Set after settle(), so the Geocoder answer is ready before the first reading arrives.
		address(logger.get().gps);

		shadowOf(tm).setSignalStrength(gsm(-97));
		// The second reading comes after the service stopped itself, so no second record is
		// expected.
		shadowOf(tm).setSignalStrength(gsm(-51));
		// Read without settle(), so the record, address included, is written during the first
		// signal callback.
		String[] saved = prefs.getString(SigInfo.SIG_INFO_SAVED, "").split(SigInfo.CONST_ITEM_DELIMITER);
		assertEquals(1, saved.length);
		SigInfo si = new SigInfo(saved[0]);
		assertEquals("Unter den Linden 1, Berlin", si.location);
		assertEquals("52.5", si.latitude);
		assertEquals("ACME", si.operator);
		assertEquals("8 asu", si.power + " " + si.powerUnit);
		assertEquals("3", si.bars);
		assertEquals("MOBILE (LTE)", si.dataType);
		// Wi-Fi is off from device(), so the SSID is the placeholder.
		assertEquals("---", si.wifiSSID);
		assertEquals(false, si.isUserSaved);
		assertTrue(shadowOf(logger.get()).isStoppedBySelf());
	}

	private void record(boolean user, long date) {
		// Each record differs only in its id ("t" + date), its user-saved flag and its date. 13000
		// is the same data type code that the save test reads back.
		new SigInfo("t" + date, "13.25", "52.5", "Berlin", "ACME", "GSM", "8 asu", "3", "MOBILE (LTE)", "---", "---", "---",
				user, date, 13000).saveSigInfo(prefs);
	}

	@Test
	public void historyListsNewestFirstUnderTwoHeadersAndClears() throws Exception {
		record(true, 1000);
		record(false, 2000);
		// This gives user-saved records at 1000 and 3000, and automatic ones at 2000, 4000 and
		// 5000.
		record(true, 3000);
		record(false, 4000);
		record(false, 5000);
		openTab(R.id.maintab_tab2);
		StickyListHeadersListView list = (StickyListHeadersListView) act.findViewById(R.id.sighist_list);
		StickyListHeadersAdapter rows = list.getAdapter();
		String order = "";
		for (int i = 0; i < rows.getCount(); i++)
			order += ((SigInfo) rows.getItem(i)).date / 1000 + "/" + rows.getHeaderId(i) + " ";
		// User-saved rows come first under header 0, then automatic rows under header 1, newest
		// first within each group.
		assertEquals("3/0 1/0 5/1 4/1 2/1 ", order);
		// Position 2 is the first automatic row, since two user rows come before it.
		View first = rows.getHeaderView(0, null, list), second = rows.getHeaderView(2, null, list);
		assertEquals("Saved by you", ((TextView) first.findViewById(R.id.header_title)).getText().toString());
		assertEquals("2", ((TextView) first.findViewById(R.id.header_text_num_children)).getText().toString());
		assertEquals("Saved automatically", ((TextView) second.findViewById(R.id.header_title)).getText().toString());
		assertEquals("3", ((TextView) second.findViewById(R.id.header_text_num_children)).getText().toString());

		act.findViewById(R.id.buttonClearLog).performClick();
		settle();
		// The stored list is an empty string after clearing, not removed; the null default shows
		// the key is still there.
		assertEquals("", prefs.getString(SigInfo.SIG_INFO_SAVED, null));
		assertEquals(0, list.getWrappedList().getChildCount());
		assertEquals(View.VISIBLE, act.findViewById(R.id.tvsig_log_empty).getVisibility());
	}

	@Test
	public void aHistoryOfUserSavedRecordsOnlyKeepsItsCountWhenTheTabComesBack() throws Exception {
		record(true, 1000);
		record(true, 2000);
		openTab(R.id.maintab_tab2);
		// Leaves the history tab and comes back, to check that the header count survives the
		// return.
		act.findViewById(R.id.maintab_tab0).performClick();
		settle();
		act.findViewById(R.id.maintab_tab2).performClick();
		settle();
		StickyListHeadersListView list = (StickyListHeadersListView) act.findViewById(R.id.sighist_list);
		View header = list.getAdapter().getHeaderView(0, null, list);
		assertEquals("2", ((TextView) header.findViewById(R.id.header_text_num_children)).getText().toString());

		// A reload empties the shown adapter and fills a list of its own, never the shown one.
		StickyListHeadersAdapter shown = list.getAdapter();
		record(false, 3000);
		SigHistory.needRefresh = true;
		// No click follows. Only the flag and settle()'s second of main-looper time run, so the
		// reload comes from the flag.
		settle();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(0, shown.getCount());
	}
}
