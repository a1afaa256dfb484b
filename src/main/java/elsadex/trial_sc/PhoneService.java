/*
 * Keeps the CALL_ACTIVE flag in the shared preferences file in step with the phone's call state.
 * onCreate registers a call-state listener with TelephonyManager. onStartCommand loads the
 * preferences that the listener writes to. Ringing and off-hook set the flag, idle clears it, and
 * each write is committed at once.
 */
package elsadex.trial_sc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneService extends Service {
	public static final String CALL_ACTIVE = "sigcare_callactive";
	SharedPreferences prefs;

	Context cont;

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is used only through start commands.
		return null;
	}

	@Override 
	public void onCreate() { 
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		TelListener listener = new TelListener();
		// The listener object is held only through this registration.
		telManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		super.onCreate();		 
	}
 
	private class TelListener extends PhoneStateListener {	
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// Ringing and off-hook (an answered or outgoing call) set the flag, idle clears it.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				try {
					prefs.edit().putBoolean(CALL_ACTIVE, 
							false).commit();
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				try {
					prefs.edit().putBoolean(CALL_ACTIVE, 
							true).commit();
				} catch (Exception e) {							
					e.printStackTrace();
				}
				
				break;
			default:
				break;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The same preferences file the Network fragment uses.
		prefs = getSharedPreferences(Network.prefName,
                Context.MODE_PRIVATE);

		cont = getApplicationContext();
		// START_NOT_STICKY: the system does not restart the service after killing it until it is
		// started again.
		return START_NOT_STICKY;		
	}

}
