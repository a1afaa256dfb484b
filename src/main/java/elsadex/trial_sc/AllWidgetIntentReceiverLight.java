/*
 * Handles the three light-widget buttons, matching the dark receiver but with the light action
 * strings and layout. RESET and AUTORESET first check the trial, and on expiry they open
 * MainTabActivity. RESET starts ServiceReset with a timestamped log entry, but only if the service
 * is not already running. AUTORESET opens AutoSettingsDialog, and HOME opens MainTabActivity
 * without any trial check. Each acting path re-wires the buttons on every light widget.
 */
package elsadex.trial_sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class AllWidgetIntentReceiverLight extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("elsadex.trial_sc.intent.action.light.RESET")){
        	boolean oktorun = true;
        	
    		// The trial check comes first, so an expired trial never reaches the service start
    		// below.
    		boolean istrialexpired = MainTabActivity.isTrialExpired(context);
    		if (istrialexpired){
    			oktorun = false;
    			
    			Intent i = new Intent(context, MainTabActivity.class);
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			context.startActivity(i);
    			
    			updateWidgetButtonListener(context);
    		}
    		
        	if (oktorun){
        		// An already-running ServiceReset makes this click a no-op, with no log entry and
        		// no widget refresh.
        		if (!Utils.isMyServiceRunning(context, "elsadex.trial_sc.ServiceReset")){
                	Intent i = new Intent(context, ServiceReset.class);
                	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	
                    SharedPreferences pref = context.getSharedPreferences("sigcare_pref", 0);
                    String loggingString = pref.getString("sigcare_logging", "") +
                            "\n\n" + Utils.getDateTime(System.currentTimeMillis()) + ":\n" +
                            "Widget triggering SigCare...";
                    // commit saves the appended entry synchronously before the service is started.
                    pref.edit().putString("sigcare_logging", loggingString).commit();
                    
                    context.startService(i);
                    
                    updateWidgetButtonListener(context);
        		}
        	}
        }
        else if (intent.getAction().equals("elsadex.trial_sc.intent.action.light.AUTORESET")){
        	// Gated by the same trial check as RESET; on expiry, the main activity opens instead
        	// of the dialog.
        	boolean oktorun = true;
        	
    		boolean istrialexpired = MainTabActivity.isTrialExpired(context);
    		if (istrialexpired){
    			oktorun = false;
    			
    			Intent i = new Intent(context, MainTabActivity.class);
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			context.startActivity(i);
    			
    			updateWidgetButtonListener(context);
    		}
    		
        	if (oktorun){
        		
            	// NEW_TASK is required to start an activity from a receiver context.
            	Intent i = new Intent(context, AutoSettingsDialog.class);
            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	context.startActivity(i);
            	
            updateWidgetButtonListener(context);
        		
        	}
        }
        else if (intent.getAction().equals("elsadex.trial_sc.intent.action.light.HOME")){
        	
        	// HOME has no trial gate, so it always reaches MainTabActivity.
        	Intent i = new Intent(context, MainTabActivity.class);
        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	context.startActivity(i);
        	
            updateWidgetButtonListener(context);
        }
	}
	
    /**
     * Rebuilds the light layout with all three click intents taken from AllWidgetLight and pushes
     * it to every light widget instance, so each button keeps its handler after a click.
     */
    private void updateWidgetButtonListener(Context context) {
        RemoteViews remoteViews = new
                RemoteViews(context.getPackageName(), R.layout.allwidget_layout_light);

        // re-link button so it gets 'visual update'
        remoteViews.setOnClickPendingIntent(R.id.widget_button_reset,
                AllWidgetLight.buildButtonPendingIntent(R.id.widget_button_reset, context));
        remoteViews.setOnClickPendingIntent(R.id.widget_button_autoreset,
                AllWidgetLight.buildButtonPendingIntent(R.id.widget_button_autoreset, context));
        remoteViews.setOnClickPendingIntent(R.id.widget_button_home,
                AllWidgetLight.buildButtonPendingIntent(R.id.widget_button_home, context));

        // Instruct the widget manager to update the widget
        AllWidgetLight.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }
}
