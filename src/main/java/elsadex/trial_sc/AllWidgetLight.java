package elsadex.trial_sc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Light widget with reset, auto-settings and home buttons, handled by
 * AllWidgetIntentReceiverLight.
 */
public class AllWidgetLight extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] AppWidgetIds)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.allwidget_layout_light);

        remoteViews.setOnClickPendingIntent(R.id.widget_button_reset,
                        buildButtonPendingIntent(R.id.widget_button_reset, context));
        remoteViews.setOnClickPendingIntent(R.id.widget_button_autoreset,
                buildButtonPendingIntent(R.id.widget_button_autoreset, context));
        remoteViews.setOnClickPendingIntent(R.id.widget_button_home,
                buildButtonPendingIntent(R.id.widget_button_home, context));

        // Instruct the widget manager to update the widget
        pushWidgetUpdate(context, remoteViews);
    }
    
    /**
     * Builds an intent for a button on this widget
     * 
     * @param viewID
     *      The button id
     *      
     * @param context
     *      Context for building the intent
     *      
     * @return
     *      A pending intent for the button
     */
    public static PendingIntent buildButtonPendingIntent(int viewID, Context context) {

        // broadcast sent when the button is clicked
        Intent intent = new Intent();
        
        // differentiate buttons based on ID
        switch(viewID) {
        	case R.id.widget_button_reset:
        		// These action strings must match the ones AllWidgetIntentReceiverLight checks.
        		intent.setAction("elsadex.trial_sc.intent.action.light.RESET");
        		break;
            case R.id.widget_button_autoreset:
                intent.setAction("elsadex.trial_sc.intent.action.light.AUTORESET");
                break;
        	case R.id.widget_button_home:
        		intent.setAction("elsadex.trial_sc.intent.action.light.HOME");
        		break;
        }
        
        // With request code 0 shared, the distinct actions keep the three PendingIntents apart. An
        // unknown view id yields an intent with no action.
        return PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pushes the given views to all instances of this widget class
     */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        ComponentName myWidget = new ComponentName(context, AllWidgetLight.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Applies the same views to every instance of this provider, not only the ids passed to
        // onUpdate.
        manager.updateAppWidget(myWidget, remoteViews);
    }
}
