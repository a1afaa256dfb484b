package com.obletia.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obletia.util.MessageFactory;

/**
 * Android service that relays incoming client messages to a {@link ServiceHandler} running on
 * its own worker thread.
 */
public class ObletiaService extends Service {
	
	/**
	 * Created in onCreate. Until then onBind returns no binder.
	 */
	private Messenger replyMessenger;
	
	private WorkerThread worker = null;
	
	
	/**
	 * Private class that encapsulates the service's worker thread.
	 */
	private final class WorkerThread extends Thread {
		
		/**
		 * Written by the worker thread in run() and polled by startAndWait. It stays null until
		 * the handler exists.
		 */
		volatile ServiceHandler service;
		
		/**
		 * Constructs the task but does not run it.
		 */
		private WorkerThread() {
		}
		
		/**
		 * Starts the task and waits for the underlying worker thread handler
		 * to initialize. Once this method returns, it is safe to deliver
		 * messages to the worker thread.
		 */
		public final void startAndWait() {
			start();
			
			try {
				// Polls every 100 ms until run() has created the handler, or stops if the thread
				// ended first. An interrupt ends the wait early and can leave service null.
				while (service == null && getState() != Thread.State.TERMINATED) {
					sleep(100);
				}
			} catch (final Exception e) {
			}
		}
		
		
		/**
		 * Runs the worker loop. This method is not to be called directly.
		 */
		@Override
		public final void run() {
			// A Handler binds to the looper of the thread that creates it, so prepare() must come
			// before the ServiceHandler is built. loop() then blocks for the life of the thread.
			Looper.prepare();
			service = new ServiceHandler(ObletiaService.this);
			Looper.loop();
		}
	}
	
	@Override
	public void onCreate() {
		replyMessenger = new Messenger(new MessageRelay());
		
		// Start worker thread
		worker = new WorkerThread();
		worker.startAndWait();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startid) {
		return START_NOT_STICKY;
	}
	
		
	private final class MessageRelay extends Handler {
		
		@Override
		public final void handleMessage(final Message message) {
			final Message	msg;
			
			// Forwards a copy, because this relay's looper recycles the original message once
			// handleMessage returns.
			msg = MessageFactory.copy(message);
			worker.service.sendMessage(msg);
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return replyMessenger != null ? replyMessenger.getBinder() : null;
		}

		@Override
		public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;

		}
		@Override
		public void onRebind(Intent intent) {

		}
	
	/**
	 * Asks the worker to stop processing and interrupts the worker thread.
	 */
	@Override
	public void onDestroy() {
		if(worker != null){
		// ServiceHandler treats code 2 as stop. It is queued before the thread is interrupted.
		worker.service.sendMessage(MessageFactory.create(2));
		worker.interrupt();
		}
	}
	
	/**
	 * @return A list of the permissions that this service requires, to be used in the app manifest.
	 */
	public static String[] getRequiredPermissions() {
		return new String[] { Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_PHONE_STATE };
	}
	
	/**
	 * Check whether the calling context has all permissions needed to run the Obletia
	 * aggregation service.
	 * 
	 * @param context A context that hosts the Activity from which an Obletia Client library instance is
	 * started.
	 * 
	 * @return <code>true</code> if all required permissions are available, <code>false</code> if not.
	 * This method always returns <code>false</code> when running on devices with
	 * SDK version 8 or lower.
	 */
	public static boolean hasRequiredPermissions(final Context context) {
		final String[]	perms;
		int				count;
		
		// Below SDK 9 this always reports permissions as missing.
		if (Build.VERSION.SDK_INT >= 9) {
			perms = getRequiredPermissions();
			
			for (count = 0; count < perms.length; count++) {
				if (context.checkCallingOrSelfPermission(perms[count]) == PackageManager.PERMISSION_DENIED) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
}
