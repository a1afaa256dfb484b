package elsadex.trial_sc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Widget with a single reset button that broadcasts to AllWidgetIntentReceiver1X1.
 */
public class AllWidget1X1 extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] AppWidgetIds)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.allwidget_layout_1x1);

        remoteViews.setOnClickPendingIntent(R.id.widget_button_reset_1x1,
                        buildButtonPendingIntent(R.id.widget_button_reset_1x1, context));

        // Instruct the widget manager to update the widget
        pushWidgetUpdate(context, remoteViews);
    }
    
    /**
     * Builds an intent for a button on the widget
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
        	case R.id.widget_button_reset_1x1:
        		// Must match the action string AllWidgetIntentReceiver1X1 checks, or taps are
        		// ignored.
        		intent.setAction("elsadex.trial_sc.intent.action.1x1.RESET");
        		break;
        }
        
        // Request code 0 is shared, so PendingIntents differ only by action. FLAG_UPDATE_CURRENT
        // reuses a matching one and refreshes its extras.
        return PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pushes the given views to all instances of this widget class
     */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        ComponentName myWidget = new ComponentName(context, AllWidget1X1.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Applies the same views to every instance of this provider, not only the ids passed to
        // onUpdate.
        manager.updateAppWidget(myWidget, remoteViews);
    }
}
