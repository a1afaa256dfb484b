/*
 * Drives AdActivity as MainTabActivity opens it once the trial has run out. Ads are read from a
 * JSON file in the files directory, listed by revenue rate and labelled by position. A tap on a
 * cpc offer credits the trial at once and opens its store page. A tap on a cpi offer records
 * "package##rate" in install_pack, and that rate is credited when the package's install broadcast
 * arrives. Entries are joined by "@@" and credited once each. With no ads, the activity lowers
 * adLoad to 1, shows a toast and finishes.
 */
package elsadex.trial_sc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import com.selrotor.PackageInstallReceiverTest;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("sigcare_pref", 0);

	@Before
	public void expiredTrial() {
		// Background work (ad loading, list building) runs at once; its results still go through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// 200 hours back (200 × 3600000 ms), so the main screen starts AdActivity, which
		// openFromMainScreen picks up.
		prefs.edit().putLong(MainTabActivity.FIRST_START, System.currentTimeMillis() - 200 * 3600000L).commit();
	}

	/**
	 * AdActivity is built from the intent that the main screen started, so it gets whatever extras
	 * main put on it.
	 */
	private Activity openFromMainScreen() {
		Activity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		Activity ads = Robolectric.buildActivity(AdActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(getMainLooper()).idle();
		return ads;
	}

	/**
	 * getChildAt counts laid-out child views, so this only works after setup has laid the list
	 * out.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The page that the last tap opened: its action and address. */
	private static String opened(Activity act) {
		// Consumes the next started intent; if nothing was started it is null and the test fails
		// here.
		Intent i = shadowOf(act).getNextStartedActivity();
		return i.getAction() + " " + i.getDataString();
	}

	/**
	 * Polls for up to 500 × 10 ms = 5 s, because the install receiver does its work on its own
	 * thread.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
	}

	@Test
	public void offersListedByRevenueAndTappingThemExtendsTheTrial() throws Exception {
		// Written before the activity opens, so the list is built from these four offers.
		Files.write(new File(app.getFilesDir(), "appnext_ads.json").toPath(), ("["
				+ "{\"adTitle\":\"Alpha\",\"adPackage\":\"com.alpha\",\"revenueType\":\"cpc\",\"revenueRate\":\"0.10\"},"
				+ "{\"adTitle\":\"Beta\",\"adPackage\":\"com.beta\",\"revenueType\":\"cpi\",\"revenueRate\":\"0.50\"},"
				+ "{\"adTitle\":\"Gamma\",\"adPackage\":\"com.gamma\",\"revenueType\":\"cpc\",\"revenueRate\":\"0.30\"},"
				+ "{\"adTitle\":\"Delta\",\"adPackage\":\"com.delta\",\"revenueType\":\"cpa\",\"revenueRate\":\"0.20\"}]").getBytes());
		Activity act = openFromMainScreen();
		ListView list = act.findViewById(R.id.game_list);
		// Sorted by revenueRate from high to low: 0.50, 0.30, 0.20, 0.10. Rows 0 to 2 expect the
		// cd_tfree label and row 3 expects cd_free.
		String[] titles = { "Beta", "Gamma", "Delta", "Alpha" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(list, i, R.id.id_task_title));
			assertEquals(act.getString(i < 3 ? R.string.cd_tfree : R.string.cd_free), text(list, i, R.id.id_task_checkbox));
		}

		// Gamma is cpc: the tap adds 30 to the default 168 at once and opens its store page.
		list.getChildAt(1).findViewById(R.id.id_task_checkbox).performClick();
		assertEquals(168 + 30, prefs.getLong("trialbalance", 168));
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.gamma", opened(act));
		// Beta is cpi at 0.50: the tap records it as "com.beta##50" and credits nothing yet.
		list.getChildAt(0).findViewById(R.id.id_task_checkbox).performClick();
		assertEquals("com.beta##50", prefs.getString(AdActivity.INSTALL_PACK, ""));
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.beta", opened(act));
		assertEquals(168 + 30, prefs.getLong("trialbalance", 168));

		// The offer's app gets installed: the package broadcast credits it and clears the entry.
		PackageInstallReceiverTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.beta")));
		// Waits until the receiver clears the entry; after that, 168 + 30 + 50 = 248.
		waitFor(() -> !prefs.contains(AdActivity.INSTALL_PACK));
		assertEquals(168 + 30 + 50, prefs.getLong("trialbalance", 168));
		assertFalse(prefs.contains(AdActivity.INSTALL_PACK));
	}

	@Test
	public void withoutAdsItRetriesDownToOneThenSaysSoAndCloses() {
		// No ads file was written, so loading keeps failing until adLoad reaches 1.
		Activity act = openFromMainScreen();
		assertEquals("No apps to show! Try next time.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((AdActivity) act).adLoad);
		assertTrue(act.isFinishing());
	}

	@Test
	public void installPackRecordsEachOfferOnceAndCreditsOnlyTheInstalledOne() {
		// Recording com.a twice leaves a single entry.
		AdInfoItem a = new AdInfoItem(app, "A", "com.a", "", null, 5, "cpi", null);
		a.addTryingInstall(app);
		a.addTryingInstall(app);
		new AdInfoItem(app, "B", "com.b", "", null, 7, "cpi", null).addTryingInstall(app);
		new AdInfoItem(app, "C", "com.c", "", null, 9, "cpi", null).addTryingInstall(app);
		assertEquals("com.a##5@@com.b##7@@com.c##9", prefs.getString(AdActivity.INSTALL_PACK, ""));

		// An unknown package returns -1 and changes nothing. com.b returns 7, is removed, and
		// raises the balance to 168 + 7 = 175.
		assertEquals(-1, AdActivity.getInstalledRate(app, "com.other"));
		assertEquals(7, AdActivity.getInstalledRate(app, "com.b"));
		assertEquals("com.a##5@@com.c##9", prefs.getString(AdActivity.INSTALL_PACK, ""));
		assertEquals(175, prefs.getLong("trialbalance", 168));
		// Crediting 5 and 9 gives 189, and once the list is empty the key itself is removed.
		AdActivity.getInstalledRate(app, "com.a");
		AdActivity.getInstalledRate(app, "com.c");
		assertFalse(prefs.contains(AdActivity.INSTALL_PACK));
		assertEquals(189, prefs.getLong("trialbalance", 168));
	}
}
