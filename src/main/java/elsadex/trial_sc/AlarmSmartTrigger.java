/*
 * With the auto switch on and the auto mode at 0, appends a timestamped entry to the log text kept
 * in preferences, then starts ServiceReset; in every other case it does nothing.
 */
package elsadex.trial_sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmSmartTrigger extends BroadcastReceiver {

	SharedPreferences pref;

	@Override
	public void onReceive(Context context, Intent intent) {
		pref = context.getSharedPreferences("sigcare_pref", 0);
		if (pref.getBoolean("sigcare_autoonoff", false)){
			
			int mode = pref.getInt("sigcare_automode", 0);
			if (mode == 0){
				Intent i = new Intent(context.getApplicationContext(), ServiceReset.class);
				
				// The whole log is read and rewritten with the new entry after a blank line, so
				// the stored string grows with each trigger.
				String loggingString = pref.getString("sigcare_logging", "") +
						"\n\n" + Utils.getDateTime(System.currentTimeMillis()) + ":\n" + 
						"Smart mode triggering SigCare...";
				// commit writes synchronously, so the entry is saved before the service is
				// started.
				pref.edit().putString("sigcare_logging", loggingString).commit();
				
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(i);
			}
			
		}
	}

}
