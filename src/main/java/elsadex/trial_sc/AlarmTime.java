/*
 * Handles the time-mode alarm. With the auto switch on and the auto mode at 1, it appends a
 * timestamped log entry and starts ServiceReset. About 8000 ms later it calls Utils.StartAuto
 * through a Handler to set up the next run.
 */
package elsadex.trial_sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

public class AlarmTime extends BroadcastReceiver {

	SharedPreferences pref;
	Context cont;
	/**
	 * The Handler is created along with the receiver and posts to the looper of the thread that
	 * constructs it.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {
		pref = context.getSharedPreferences("sigcare_pref", 0);
		// The application context is kept because the delayed runnable uses it after onReceive has
		// returned.
		cont = context.getApplicationContext();
		if (pref.getBoolean("sigcare_autoonoff", false)){
			
			int mode = pref.getInt("sigcare_automode", 0);
			if (mode == 1){
				Intent i = new Intent(context.getApplicationContext(), ServiceReset.class);
				
				String loggingString = pref.getString("sigcare_logging", "") +
						"\n\n" + Utils.getDateTime(System.currentTimeMillis()) + ":\n" + 
						"Time mode triggering SigCare...";
				pref.edit().putString("sigcare_logging", loggingString).commit();
				
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(i);
			
				// The next alarm is set up 8000 ms after the service start, not right away.
				mHandler.postDelayed(mActivateNextAlarm, 8000);
				
			}
		}
	}

	private Runnable mActivateNextAlarm = new Runnable(){
		@Override
		public void run(){
			Utils.StartAuto(cont);
			// Removes any other pending posts of this runnable, so one trigger leads to at most
			// one StartAuto call.
			mHandler.removeCallbacks(mActivateNextAlarm);
		}
	};
	
}
