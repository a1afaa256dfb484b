/*
 * When the auto switch is on and the auto mode is 0, starts the automatic run through
 * Utils.StartAuto, unless SmartService is already reported running.
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

@SuppressLint("NewApi")
public class AlarmSmart extends BroadcastReceiver {

	private Context cont;

	@Override
	public void onReceive(Context context, Intent intent) {
		cont = context;
		// Prefers the application context for reading preferences, and falls back to the
		// receiver's context if that call throws.
		try {
			cont = context.getApplicationContext();
		} catch (Exception e) {
			cont = context;
		}

		SharedPreferences setpref = cont.getSharedPreferences("sigcare_pref", 0);
		if (setpref.getBoolean("sigcare_autoonoff", false)){

			int mode = setpref.getInt("sigcare_automode", 0);
			if (mode == 0){
				// Any failure in the running check or the start is swallowed, so the receiver
				// always returns normally.
				try {
					if (!Utils.isMyServiceRunning(context, "elsadex.trial_sc.SmartService")){
						Utils.StartAuto(context);
					}
				} catch (Exception e) {}
			}

		}

	}

}
