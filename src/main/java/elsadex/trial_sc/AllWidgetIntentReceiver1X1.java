/*
 * Handles the reset broadcast from the 1x1 widget. If the trial has expired, it opens
 * MainTabActivity instead of resetting. Otherwise, when ServiceReset is not already running, it
 * appends a timestamped entry to the stored log and starts that service. Both paths then reapply
 * the button's click intent to every 1x1 widget. If the service is already running, the click is
 * dropped without a log entry or a widget refresh.
 */
package elsadex.trial_sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class AllWidgetIntentReceiver1X1 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("elsadex.trial_sc.intent.action.1x1.RESET")){
        	boolean oktorun = true;
        	
    		// The trial check runs before anything else, so an expired trial never reaches the
    		// service start.
    		boolean istrialexpired = MainTabActivity.isTrialExpired(context);
    		if (istrialexpired){
    			oktorun = false;
    			
    			Intent i = new Intent(context, MainTabActivity.class);
    			// NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP
    			// brings an existing MainTabActivity to the front instead of stacking a new one.
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			context.startActivity(i);
    			
    			updateWidgetButtonListener(context);
    		}
    		
        	if (oktorun){
        		// Checked by class name, so a second click while the service runs does not start
        		// it again.
        		if (!Utils.isMyServiceRunning(context, "elsadex.trial_sc.ServiceReset")){
                	Intent i = new Intent(context, ServiceReset.class);
                	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	
                    SharedPreferences pref = context.getSharedPreferences("sigcare_pref", 0);
                    String loggingString = pref.getString("sigcare_logging", "") +
                            "\n\n" + Utils.getDateTime(System.currentTimeMillis()) + ":\n" +
                            "Widget triggering SigCare...";
                    // commit saves the entry synchronously before the service starts.
                    pref.edit().putString("sigcare_logging", loggingString).commit();
                    
                    context.startService(i);
                    
                    updateWidgetButtonListener(context);
        		}
        	}
        }
	}
	
    /**
     * Builds a fresh RemoteViews that carries only the click handler and pushes it to every 1x1
     * widget instance, so the button stays wired after each click.
     */
    private void updateWidgetButtonListener(Context context) {
        RemoteViews remoteViews = new
                RemoteViews(context.getPackageName(), R.layout.allwidget_layout_1x1);

        // re-link button so it gets 'visual update'
        remoteViews.setOnClickPendingIntent(R.id.widget_button_reset_1x1,
                AllWidget1X1.buildButtonPendingIntent(R.id.widget_button_reset_1x1, context));

        // Instruct the widget manager to update the widget
        AllWidget1X1.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

}
