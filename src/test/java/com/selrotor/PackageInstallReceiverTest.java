package com.selrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import java.util.ConcurrentModificationException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Delivers a package broadcast as the system does: to each receiver the manifest declares for it.
	 * (Robolectric registers manifest receivers by their actions only, so sendBroadcast with the
	 * package: data would reach none.)
	 */
	public static void deliver(Context context, Intent intent) throws Exception {
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertFalse(receivers.isEmpty());
		for (ResolveInfo r : receivers)
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(context, intent);
	}

	/** Counts the analytics service's starts, again when the receiver's thread starts one mid-count. */
	private long analyticsStarts() {
		while (true) {
			try {
				return shadowOf(app).getAllStartedServices().stream()
						.filter(i -> i.getComponent() != null && AnalyticsService.class.getName().equals(i.getComponent().getClassName())).count();
			} catch (ConcurrentModificationException e) {
			}
		}
	}

	@Test
	public void updateAndRemovalOfARecordedOfferReachTheirCallbacksWithoutCrediting() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("sigcare_pref", 0);
		prefs.edit().putString("install_pack", "com.offer##40").commit();
		// An update arrives as removed + added (both replacing) + replaced; then the app is removed.
		Uri pkg = Uri.parse("package:com.offer");
		String[] actions = { Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED };
		for (String action : actions)
			deliver(app, new Intent(action, pkg).putExtra(Intent.EXTRA_REPLACING, true));
		deliver(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, pkg));
		for (int i = 0; i < 500 && analyticsStarts() < 4; i++)
			Thread.sleep(10);

		// Each broadcast was handled to its end, which then starts the analytics service.
		assertEquals(4, analyticsStarts());
		assertEquals("com.offer##40", prefs.getString("install_pack", ""));
		assertEquals(168, prefs.getLong("trialbalance", 168));
	}
}
