/*
 * Runs in the background, watches signal strength and starts or stops a repeated trigger through
 * Utils depending on the signal level. onStartCommand registers a listener with the telephony
 * service and puts the service in the foreground with a lowest-priority notification that the user
 * cannot swipe away. Each signal update reduces the reading to a bar level, compares it with a
 * threshold from preferences and either calls StartTrigSmart with the configured interval or calls
 * StopTrigSmart. The static instance and prefs fields are filled on start and read by the
 * listener. onDestroy unregisters the listener and removes the notification.
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

@TargetApi(16)
public class SmartService extends  Service{
	
	  PhoneStateListener mSignalListener;
	 private TelephonyManager mTelManager;
	 /**
	  * Static and set on create and start so the listener and notification builder can reach
	  * resources and the application context.
	  */
	 private static Context instance =null;
	 private static SharedPreferences prefs;
	 /**
	  * Binding clients get this binder and fetch the running service through getService.
	  */
	 public  class MyBinder extends Binder {
         SmartService getService() {
             return SmartService.this;
         }
     }
    
    private final IBinder binder= new MyBinder();
	@Override
	public IBinder onBind(Intent intent) {
	    return binder;
	}
	@Override
    public void onCreate() {
         instance = this;
         
    }
	@Override
	public void onDestroy() {
		 // Each cleanup step has its own try so a failure in the first still lets the foreground
		 // notification be removed.
		 try {
			  mTelManager.listen(mSignalListener, 
				              PhoneStateListener.LISTEN_NONE);
			  }
			  
			  catch(Exception e){}
		 try{
          stopForeground(true); }catch(Exception e){}
		super.onDestroy();
	}
	@Override
	public void onStart(Intent intent, int startid) {
		try{
    	 // Builds a new listener on every call, unlike onStartCommand, which reuses an existing
    	 // one.
    	 prefs = getSharedPreferences("sigcare_pref", MODE_PRIVATE);
		instance = this;
	    mSignalListener = new AndroidPhoneStateListener();
	    mTelManager = (TelephonyManager)(instance.getSystemService(Context.TELEPHONY_SERVICE));
	    if(android.os.Build.VERSION.SDK_INT >= 7) {
	    	 mTelManager.listen(mSignalListener, 
				        	      PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	    }
	}catch (Exception e) {}
	}
   private static final int NOTIFICATION_ID=90;
	/**
	 * Builds the foreground notification: title and text from the app name, a hint on hiding it in
	 * the big-text style, and a tap that opens the app-details screen.
	 */
	public Notification createDefaultNotification()
	{
		Notification note = null;
		try{
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentText(instance.getResources().getString(R.string.app_name)+" service")
        .setContentTitle(instance.getResources().getString(R.string.app_name)+" running");
		
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		
		mBuilder.setLargeIcon(largeIcon);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText("Disable this notification?\nPress here, and uncheck \"Show notifications\" in "+
        instance.getResources().getString(R.string.app_name)+" App info page");
        mBuilder.setStyle(bigTextStyle);
        
		Intent i = ApplicationInfoIntent(instance.getPackageName());
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
    		    Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tapping the notification opens the app info page
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                i, 0) ;
		 mBuilder.setContentIntent(pi);
		 // Lowest priority keeps the notification as unobtrusive as the platform allows.
		 mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
		 note = mBuilder.build();
		}
		catch(Exception e){}
		 note.flags |= Notification.FLAG_NO_CLEAR;//indicates that it cannot be dismissed from notification panel;
		return note;
	}
	 /**
	  * Builds an intent for the system app-details screen of the given package, choosing the form
	  * by SDK level; if building fails it returns an empty intent.
	  */
	 public static Intent ApplicationInfoIntent(String packageName)
	 {
		 Intent intent;
		 try {
	  	    intent = new Intent();

	  	    final int apiLevel = Build.VERSION.SDK_INT;

	  	    if (apiLevel >= 9) 
	  	    {       //  2.3 and above
	  	        // SDK 9 and above use the standard details action with a "package:" URI.
	  	        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	  	        Uri uri = Uri.fromParts(
	  	                  "package", 
	  	                  packageName,
	  	                  null);
	  	        intent.setData(uri);
	  	    }
	  	    else if (apiLevel == 8) 
	  	    {       //  2.2
	  	        // SDK 8 targets the settings component directly and passes the package under the
	  	        // "pkg" extra.
	  	        intent.setAction(Intent.ACTION_VIEW);
	  	        intent.setClassName("com.android.settings",
	  	        "com.android.settings.InstalledAppDetails");
	  	        intent.putExtra("pkg",
	  	        packageName);
	  	    }
	  	    else 
	  	    {       //  2.1 and below
	  	        // Below SDK 8 the same component is used but the package goes under a different
	  	        // extra key.
	  	        intent.setAction(Intent.ACTION_VIEW);
	  	        intent.setClassName("com.android.settings",
	  	        "com.android.settings.InstalledAppDetails");
	  	        intent.putExtra("com.android.settings.ApplicationPkgName", 
	  	        packageName);
	  	    }
	  	} 
	  catch (Exception e) {
			intent = new Intent();
		}
		return intent;
	 }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
	    	 prefs = getSharedPreferences("sigcare_pref", MODE_PRIVATE);
			instance = this;
		    // The first start command creates the listener; each start registers it again.
		    if (mSignalListener == null) mSignalListener = new AndroidPhoneStateListener();
		    mTelManager = (TelephonyManager)(instance.getSystemService(Context.TELEPHONY_SERVICE));
		    if(android.os.Build.VERSION.SDK_INT >= 7) {
		    	 mTelManager.listen(mSignalListener, 
					        	      PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		    }
		}catch (Exception e) {}
		 
		  try
		   {
				 // Runs on every start command; failures are ignored, so the service keeps running
				 // even if it cannot go foreground.
				 startForeground(NOTIFICATION_ID, createDefaultNotification()); 
		   }
		   catch(Exception e){}
	    	// START_STICKY asks the system to recreate the service after it is killed.
	    	return START_STICKY;
	}
	 public class AndroidPhoneStateListener extends PhoneStateListener {
		  @SuppressLint("NewApi")
		@Override
		  public void onSignalStrengthsChanged(SignalStrength signalStrength) {

		   int level0=0;
		   super.onSignalStrengthsChanged(signalStrength);
		   int iconLevel=0;
		   // Read on every update so preference changes apply at the next signal change; the
		   // defaults are an interval of 5 and a threshold of 0.
		   int trigInterval=prefs.getInt("sigcare_autotrigsmart", 5);
		   int trigThreshold=prefs.getInt("sigcare_autotthresholdsmart", 0);
		   if (android.os.Build.VERSION.SDK_INT>=16)
		    {
			   iconLevel = signalStrength.getLevel();
			   // A level at or below the threshold starts the trigger; for example, with threshold
			   // 1 a level of 1 starts it and a level of 2 stops it. With the default threshold of
			   // 0 only level 0 starts it.
			   if( iconLevel<=trigThreshold)
			   {
				   Utils.StartTrigSmart(instance.getApplicationContext(), 
						   trigInterval);
			   }
			   else {Utils.StopTrigSmart(instance.getApplicationContext());}
		    }
		   else 
		   {
		      if(signalStrength.isGsm()){
				
				// bar level from ASU
				int asu = signalStrength.getGsmSignalStrength();
				
				// Same ASU mapping as the signal screen: values of 2 or less, or the unknown value
				// 99, give 0, and 12 or more gives 4.
				if( asu <= 2 || asu == 99 ) iconLevel = level0;//level0;
				else if( asu >= 12 ) iconLevel = 4;//level4;
				else if( asu >= 8  ) iconLevel = 3;//level3;
				else if( asu >= 5  ) iconLevel = 2;//level2;
				else iconLevel =1;//level1;
				
				if( iconLevel<=trigThreshold)
				   {
					   Utils.StartTrigSmart(instance.getApplicationContext(), trigInterval);
				   }
				else {Utils.StopTrigSmart(instance.getApplicationContext());}
			} else{
				
				// bar level from dBm and Ec/Io, the lower one wins
				int cdmaDbm = signalStrength.getCdmaDbm();
				int cdmaEcio = signalStrength.getCdmaEcio();
				int levelDbm;
				int levelEcio;
				
				if( cdmaDbm >= -75 ) levelDbm = 4;//level4;
				else if( cdmaDbm >= -85 ) levelDbm = 3;//level3;
				else if( cdmaDbm >= -95 ) levelDbm = 2;//level2;
				else if( cdmaDbm >= -100 ) levelDbm = 1;//level1;
				else levelDbm = level0;
				
				if( cdmaEcio >= -90 ) levelEcio = 4;//level4;
				else if( cdmaEcio >= -110 ) levelEcio = 3;//level3;
				else if( cdmaEcio >= -130 ) levelEcio = 2;//level2;
				else if( cdmaEcio >= -150 ) levelEcio = 1;//level1;
				else levelEcio = level0;;
				
		        // The weaker of the dBm and Ec/Io levels decides, as on the signal screen.
		        if(levelDbm < levelEcio) iconLevel = levelDbm;
		        else iconLevel =  levelEcio;
				
			
			   
		               if( iconLevel<=trigThreshold)
		                {
			             Utils.StartTrigSmart(instance.getApplicationContext(), trigInterval);
		          }
		         else {Utils.StopTrigSmart(instance.getApplicationContext());}
			}
		   }
		  }
	 }
}
