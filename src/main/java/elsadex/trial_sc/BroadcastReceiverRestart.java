/*
 * Runs only when the boot-completed broadcast arrives. It then rebuilds the dark and light widget
 * layouts, attaching the reset, auto-reset and home click intents that each widget class builds,
 * and pushes each layout through its own widget class. Finally it calls Utils to start auto and
 * the logger service.
 */
package elsadex.trial_sc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class BroadcastReceiverRestart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

			// DARK
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.allwidget_layout_dark);
			if (remoteViews != null) {

				// Each of the three buttons gets its intent from the dark widget class, so a tap
				// goes to that class's handling.
				remoteViews.setOnClickPendingIntent(R.id.widget_button_reset,
						AllWidgetDark.buildButtonPendingIntent(
								R.id.widget_button_reset, context));
				remoteViews
						.setOnClickPendingIntent(R.id.widget_button_autoreset,
								AllWidgetDark.buildButtonPendingIntent(
										R.id.widget_button_autoreset, context));
				remoteViews.setOnClickPendingIntent(R.id.widget_button_home,
						AllWidgetDark.buildButtonPendingIntent(
								R.id.widget_button_home, context));
				// Pushed with the application context rather than the receiver's context.
				AllWidgetDark.pushWidgetUpdate(
						context.getApplicationContext(), remoteViews);
			}

			// LIGHT
			RemoteViews remoteViewsL = new RemoteViews(context.getPackageName(),
					R.layout.allwidget_layout_light);
			if (remoteViewsL != null) {

				// Same wiring as above, but built by the light widget class for the light layout.
				remoteViewsL.setOnClickPendingIntent(R.id.widget_button_reset,
						AllWidgetLight.buildButtonPendingIntent(
								R.id.widget_button_reset, context));
				remoteViewsL
						.setOnClickPendingIntent(R.id.widget_button_autoreset,
								AllWidgetLight.buildButtonPendingIntent(
										R.id.widget_button_autoreset, context));
				remoteViewsL.setOnClickPendingIntent(R.id.widget_button_home,
						AllWidgetLight.buildButtonPendingIntent(
								R.id.widget_button_home, context));

				AllWidgetLight.pushWidgetUpdate(
						context.getApplicationContext(), remoteViewsL);
			}

			// AUTO
			Utils.StartAuto(context);

			// Logger
			Utils.startServiceLogger(context);
		}
	}
}
