/*
 * On any broadcast, starts ServiceLogger when the sigcare_analysisonoff flag in sigcare_pref is
 * on; a missing flag counts as off and nothing is done.
 */
package elsadex.trial_sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmLogger extends BroadcastReceiver {

	SharedPreferences pref;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context.getSharedPreferences("sigcare_pref", 0).getBoolean("sigcare_analysisonoff", false)){
			Intent i = new Intent(context.getApplicationContext(), ServiceLogger.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(i);
		}
	}

}
