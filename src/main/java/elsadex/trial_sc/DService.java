/*
 * Runs a foreground service that, on each start command, shows a minimum-priority notification
 * that cannot be cleared and that opens this app's system info page when tapped. It then starts a
 * thread that waits 500 ms and stops the service, so each start keeps it in the foreground only
 * briefly. The thread reference is static, so a new start, or destroyThread, interrupts the
 * previous thread. onDestroy removes the foreground notification. Binding returns a MyBinder that
 * gives callers this instance.
 */
package elsadex.trial_sc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

@TargetApi(16)
public class DService extends Service {

	private final IBinder binder = new MyBinder();
	/**
	 * Notification id passed to startForeground.
	 */
	private static final int NOTIFICATION_ID = 90;
	/**
	 * Static so that destroyThread can reach the current thread without a service instance.
	 */
	private static Thread mThread;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		try {
			stopForeground(true);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid) {

	}

	/* Binder that hands out this service */
	public class MyBinder extends Binder {
		DService getService() {
			return DService.this;
		}
	}

	/**
	 * Builds the foreground notification: the app name in title and text, a big-text hint about
	 * turning notifications off, and a tap intent for the app info page. Exceptions while building
	 * are swallowed; FLAG_NO_CLEAR keeps a clear-all from removing it.
	 */
	public Notification createDefaultNotification() {
		android.app.Notification note = null;
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentText(
							getResources().getString(R.string.app_name)
									+ " service")
					.setContentTitle(
							getResources().getString(R.string.app_name)
									+ " running");
			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
			mBuilder.setLargeIcon(largeIcon);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle
					.bigText("Disable this notification?\nPress here, and uncheck \"Show notifications\" in "
							+ getResources().getString(R.string.app_name)
							+ " App info page");
			mBuilder.setStyle(bigTextStyle);
			Intent appInfoIntent = ApplicationInfoIntent(getPackageName());
			appInfoIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0,
					appInfoIntent, 0);
			mBuilder.setContentIntent(pi);
			mBuilder.setPriority(Notification.PRIORITY_MIN);
			note = mBuilder.build();
		} catch (Exception e) {
		}

		note.flags |= Notification.FLAG_NO_CLEAR;
		return note;
	}

	/**
	 * On API 9 and later, uses the application-details settings action with a package: URI.
	 * Earlier versions target the InstalledAppDetails component explicitly, with the extra key
	 * "pkg" on API 8 and "com.android.settings.ApplicationPkgName" below that. Any exception
	 * yields an empty Intent.
	 */
	public static Intent ApplicationInfoIntent(String packageName) {
		Intent t;
		try {
			t = new Intent();
			if (Build.VERSION.SDK_INT >= 9) {
				t.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", packageName, null);
				t.setData(uri);
			} else {
				final String appPkgName = (Build.VERSION.SDK_INT == 8 ? "pkg"
						: "com.android.settings.ApplicationPkgName");
				t.setAction(Intent.ACTION_VIEW);
				t.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
				t.putExtra(appPkgName, packageName);
			}
		} catch (Exception e) {
			t = new Intent();
		}
		return t;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// A failure here is swallowed, so the monitor thread still starts.
			startForeground(NOTIFICATION_ID, createDefaultNotification());
		} catch (Exception e) {
		}

		handleCommand();
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	private void handleCommand() {

		startMonitorThread();
	}

	/**
	 * Interrupting the old thread ends its sleep early; it then goes on to call stopSelf.
	 */
	private void startMonitorThread() {
		if (mThread != null)
			mThread.interrupt();
		mThread = new MonitorLogThread();
		mThread.start();
	}

	public static void destroyThread() {
		if (mThread != null)
			mThread.interrupt();
	}

	private class MonitorLogThread extends Thread {
		@Override
		public void run() {
			try {
				// A 500 ms wait; stopSelf then leads to onDestroy, which drops the notification.
				Thread.sleep(500);
			} catch (Exception e) {
			}
			DService.this.stopSelf();
		}
	}

}
