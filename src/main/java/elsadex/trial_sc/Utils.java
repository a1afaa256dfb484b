/*
 * Collects static helpers that read the phone's radio type, post a status notification, switch the
 * radio through hidden framework methods, and schedule or cancel the alarms and services behind
 * the logger and the automatic mode. Shared state lives in the private preferences file
 * "sigcare_pref", where "sigcare_automode" selects smart mode (0) or timed mode (any other value),
 * and both the start and stop helpers read it to pick which alarm receiver and services to handle.
 * Each PendingIntent is built with request code 0 and no flags for the same receiver class, so a
 * later cancel matches the alarm set earlier. StartAuto calls stopAuto before scheduling, so a
 * restart first tears down what the current mode had running.
 */
package elsadex.trial_sc;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("ResultOfMethodCallIgnored")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Utils{

	/**
	 * Notification id used when posting; posting again with the same id replaces the earlier
	 * notification instead of adding a second one.
	 */
	static public int NOTIFICATION_ID_RESET = 25;
	
	
	/**
	 * Maps the TelephonyManager phone type to a label and caches it under "techno" in the
	 * preferences as a side effect, so callers that only read the preference depend on this having
	 * run once.
	 */
	public static String getPhoneType(Context cont){
	
		TelephonyManager Tel = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
		int ph = Tel.getPhoneType();
		
		String m_tech;
		
		switch (ph) {
        case (TelephonyManager.PHONE_TYPE_CDMA):       
        	m_tech = "CDMA";
        	break;
        case (TelephonyManager.PHONE_TYPE_GSM):
        	m_tech = "GSM";
            break;
        // PHONE_TYPE_NONE and any unlisted value both yield "UNKNOWN", so the stored label cannot
        // tell them apart.
        case (TelephonyManager.PHONE_TYPE_NONE):
        	m_tech = "UNKNOWN";
            break;
        case (TelephonyManager.PHONE_TYPE_SIP):
        	m_tech = "SIP";
        	break;
        default:
        	m_tech = "UNKNOWN";
            break;
		}
		
		SharedPreferences prefs = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is on disk before the label is returned.
		prefs.edit().putString("techno", m_tech).commit();
		
		return m_tech;
		
	}
	
	/**
	 * Builds a big-text notification whose expanded text is the notif_sum_head string followed by
	 * the current time formatted by getDateTime, and whose tap reopens MainTabActivity.
	 */
	public static void MakeNotificationReset(Context cont){
		Notification notification = null;
		long when = System.currentTimeMillis();
		CharSequence NotificationTicket = cont.getResources().getString(R.string.app_name);
		CharSequence NotificationTitle = cont.getResources().getString(R.string.notif_title);
		CharSequence NotificationContent = cont.getResources().getString(R.string.notif_sum_head) + " " + getDateTime(when);
		
		// intent triggered, you can add other intent for other actions
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setClass(cont.getApplicationContext(), MainTabActivity.class);
		// SINGLE_TOP together with CLEAR_TOP brings an existing MainTabActivity to the front and
		// drops activities above it rather than stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(cont.getApplicationContext(), 0, notificationIntent, 0);
		
		NotificationManager myNotificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
			
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(cont).setSmallIcon(R.drawable.ic_launcher)
					.setContentText(NotificationTitle)
					.setContentTitle(NotificationTicket);
			
			Bitmap largeIcon = BitmapFactory.decodeResource(cont.getResources(), R.drawable.ic_launcher);
			mBuilder.setLargeIcon(largeIcon);
			NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
			s.bigText(NotificationContent);
			
			mBuilder.setStyle(s);
			mBuilder.setContentIntent(contentIntent);
			
			notification = mBuilder.build();	
		}
		catch (Exception e) {
					
		}
		
		myNotificationManager.notify(NOTIFICATION_ID_RESET, notification);
			
		
	}
	
	/**
	 * Formats with Date.toString, e.g. "Mon Jan 05 14:03:22 GMT 2015" style; a null argument fails
	 * while unboxing inside the try, so the method returns the empty string instead of throwing.
	 */
	public static String getDateTime(Long ms) {
		
		String ret = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ms);  
    		Date date = cal.getTime();
            ret = date.toString();
        } catch (Exception e) {}
        
        return ret;
    }
	
	/**
	 * Toggles cellular radio activity through reflection, choosing the hidden API by SDK level;
	 * every reflection failure is swallowed, so callers get no signal whether the switch took
	 * effect.
	 */
	public static void setRadioGingerplus(Context context, boolean radioState) {
		
		if (Build.VERSION.SDK_INT < 21) {
		
			try {
					
					boolean enabled = radioState ;
					ConnectivityManager conman = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			
					// Reads the private mService binder field of ConnectivityManager, which holds
					// the IConnectivityManager proxy whose setRadio(int, boolean) is then looked
					// up.
					Field iConnectivityManagerField = Class.forName(
							conman.getClass().getName()).getDeclaredField(
							"mService");
					iConnectivityManagerField.setAccessible(true);
					Object iConnectivityManager = iConnectivityManagerField
							.get(conman);
			
					Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager
							.getClass().getName());
					Method[] m = iConnectivityManagerClass.getDeclaredMethods();
			
					// Logs every declared method name of the proxy class under the tag "methods"
					// before the lookup, which shows what the running platform exposes when
					// setRadio is absent.
					for (int i = 0; i < m.length; i++) {
						Log.d("methods", m[i].getName());
					}
			
					Method setRadiosMethod = iConnectivityManagerClass
							.getDeclaredMethod("setRadio",
									java.lang.Integer.TYPE, Boolean.TYPE);
					setRadiosMethod.setAccessible(true);
			
					// The first argument 0 is the network type handed to setRadio; the boolean is
					// the negation of radioState.
					setRadiosMethod.invoke(iConnectivityManager, 0, !enabled);
			} catch (SecurityException e) {
			} catch (IllegalArgumentException e) {
			} catch (ClassNotFoundException e) {
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			} catch (NoSuchMethodException e) {
			} catch (InvocationTargetException e) {
			}
			
		}
		else {
			
			boolean enabled = radioState ;
			
			try {
	
			    // From SDK 21 on, uses the hidden getITelephony accessor to reach the telephony
			    // service object, then calls its setCellInfoListRate(int).
			    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			    Class c = Class.forName(tm.getClass().getName());
			    Method m = c.getDeclaredMethod("getITelephony");
			    m.setAccessible(true);
			    Object telephonyService = m.invoke(tm);
	
			    c = Class.forName(telephonyService.getClass().getName());
			    m = c.getDeclaredMethod("setCellInfoListRate", int.class);
			    m.setAccessible(true);
			    // Rate 0 is sent when radioState is false and 10 when true.
			    if (!enabled) {
			    	m.invoke(telephonyService, 0);
			    }
			    else {
			    	m.invoke(telephonyService,10);
			    }
				
			} catch (IllegalArgumentException e) {
			} catch (ClassNotFoundException e) {
			} catch (IllegalAccessException e) {
			} catch (NoSuchMethodException e) {
			} catch (InvocationTargetException e) {
			} catch (SecurityException e) {
			} catch (NullPointerException e) {
			}
		}

		
	}
	
	/**
	 * Only when "sigcare_analysisonoff" is true does this schedule a repeating wakeup broadcast to
	 * AlarmLogger, first firing 100 ms from now.
	 */
	public static void startServiceLogger(Context cont) {
		
		SharedPreferences prefs = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		if (prefs.getBoolean("sigcare_analysisonoff", false)) {
			try {
				Intent activate = new Intent(cont, AlarmLogger.class);
				PendingIntent alarmIntent = PendingIntent.getBroadcast(cont, 0, activate, 0);
				AlarmManager alarams = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
				
				
				SharedPreferences pref = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
				// Interval in minutes, default 30, giving 1000 * 60 * 30 = 1,800,000 ms between
				// broadcasts.
				int minutes = pref.getInt("sigcare_analysistrigtime", 30);
				alarams.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
						+ 100, 1000 * 60 * minutes, alarmIntent);
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Cancels the AlarmLogger alarm with a PendingIntent equal to the one startServiceLogger
	 * created, then stops ServiceLogger; the pair is repeated three times with every exception
	 * ignored.
	 */
	public static void stopServiceLogger(Context cont) {
		
		Intent logger = new Intent(cont, AlarmLogger.class);
		PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, logger, 0);
		AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
		Intent dLogger2 = new Intent(cont, ServiceLogger.class);
		for (int i = 0; i < 3; i++) {
			try {
				try {
					alarams2.cancel(alarmIntent2);
				}
				catch (Exception e){
				}
				
				cont.stopService(dLogger2);
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Both mode branches end in stopAuto; smart mode additionally cancels the AlarmSmart alarm
	 * three times first.
	 */
	public static void MasterStopAutoService(Context cont) {
		
		
		try {
		
			SharedPreferences pref = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
			int type = pref.getInt("sigcare_automode", 0);
			if (type == 0) {
				//smart	
				try {
					Intent activate2 = new Intent(cont, AlarmSmart.class);
					PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, activate2, 0);
					AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
					for (int i = 0; i < 3; i++) {
						try {
							alarams2.cancel(alarmIntent2);
						}
						catch (Exception e){
						}
					}
					
				}
				catch (Exception e) {
				}
				
				Utils.stopAuto(cont);
			}
			else {
				
				Utils.stopAuto(cont);
			}
		}
		catch (Exception e) {
		}
			
	}
	
	/**
	 * Does nothing unless "sigcare_autoonoff" is true; then it starts PhoneService and sets up
	 * either smart or timed mode from "sigcare_automode".
	 */
	public static void StartAuto(Context cont) {
		
		try {
		
			SharedPreferences pref = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
			boolean enabled = pref.getBoolean("sigcare_autoonoff", false);
			if (enabled) {
				cont.startService(new Intent(cont, PhoneService.class));
				int type = pref.getInt("sigcare_automode", 0);
				if (type == 0) {
					//smart
					//stop the service if started
					stopAuto(cont);
						
					try {
						Intent activate2 = new Intent(cont, AlarmSmart.class);
						PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, activate2, 0);
						AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
						try {
							alarams2.cancel(alarmIntent2);
						}
						catch (Exception e){
						}
						try {
							// Smart mode repeats every 10 minutes, 1000 * 60 * 10 = 600,000 ms,
							// starting 100 ms from now.
							alarams2.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, 1000 * 60 * 10, alarmIntent2);
						}
						catch (Exception e) {
						}
					}
					catch (Exception e) {
					}
					
					// DService is handled only above SDK 17; it is stopped first so startService
					// delivers a fresh start rather than reaching an already running instance.
					if (Build.VERSION.SDK_INT > 17) {
						
						//stop the service in any case if started (kill)
						try {
							Intent dlog = new Intent(cont, DService.class);
							cont.stopService(dlog);	
						}
						catch (Exception e) {
						}
						
						//start the service, in any case
						Intent dServiceIntent = new Intent(cont, DService.class);
						cont.startService(dServiceIntent);
						
					}
					
					// SmartService is likewise stopped and started again so it restarts on every
					// call.
					Intent smartServiceIntent = new Intent(cont, SmartService.class);
					try {
						cont.stopService(smartServiceIntent);
					} catch (Exception e) {
					}
					cont.startService(smartServiceIntent);
				}
				else {
					
					stopAuto(cont);
					
					try {
					
						Intent activate2 = new Intent(cont, AlarmTime.class);
						PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, activate2, 0);
						AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
						
						
						// Timed mode sets a single, non-repeating AlarmTime wakeup; with the
						// default 60 minutes it fires 3,600,000 ms from now and must be
						// rescheduled to fire again.
						int minute = pref.getInt("sigcare_autotrigtime", 60);
						
						try {
							alarams2.cancel(alarmIntent2);
						}
						catch (Exception e){
						}
						try {
							alarams2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
								SystemClock.elapsedRealtime() + 1000 * 60 * minute, alarmIntent2);
						}
						catch (Exception e){
						}
					}
					catch (Exception e) {
					}
					
				}
			}
		
		}
		catch (Exception e) {
		}
	}

	/**
	 * Stops the alarm and services of whichever mode the preference currently names; a mode
	 * changed since starting would leave the other mode's alarm in place.
	 */
	public static void stopAuto(Context cont) {
		
		try {
			SharedPreferences pref = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
			int type = pref.getInt("sigcare_automode", 0);
			if (type != 0) {
				//reset or time
				
				try {
					Intent activate2 = new Intent(cont, AlarmTime.class);
					PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, activate2, 0);
					AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
					// Cancel and stop calls are repeated three times, each guarded separately, so
					// one failure does not skip the remaining steps.
					for (int i = 0; i < 3; i++) {
						try {
							alarams2.cancel(alarmIntent2);
						}
						catch (Exception e) {
						}
						
						try {
							cont.stopService(new Intent(cont, AlarmTime.class));
						}
						catch (Exception e) {
						}
						try {
							cont.stopService(new Intent(cont, ServiceReset.class));
						}
						catch (Exception e) {
						}
						
					}
					
				}
				catch (Exception e){
				}
				// The timed branch returns here, so only the smart branch reaches the 200 ms pause
				// below.
				return;
			}
			else {
				//smart
					
				try {
					Intent activate2 = new Intent(cont, AlarmSmart.class);
					PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, activate2, 0);
					AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
					
					for (int i = 0; i < 3; i++) {
						try {
							alarams2.cancel(alarmIntent2);
						}
						catch (Exception e){
						}
						
						try {
							cont.stopService(new Intent(cont, AlarmSmart.class));
						}
						catch (Exception e){
						}
						
						if (Build.VERSION.SDK_INT > 17) {
							
							try {
								cont.stopService(new Intent(cont, DService.class));
							}
							catch (Exception e){
							}
							
						}
						try {
							cont.stopService(new Intent(cont, SmartService.class));
						}
						catch (Exception e){
						}
					}
				}
				catch (Exception e){
				}
			}
			
			//short pause after stopping the smart services
			try {
				// Blocks the calling thread for 200 ms; when called on the main thread, the UI
				// stalls for that time.
				Thread.sleep(200);
			}
			catch (Exception e) {
			}
			
		}
		catch (Exception e) {
		}
		
	}
	
	/**
	 * Same effect as StartAuto.
	 */
	public static void MasterStartAuto(Context cont) {
		
		StartAuto(cont);
	}
	
	/**
	 * Schedules a one-shot AlarmSmartTrigger broadcast after the given minutes, e.g. minutes = 5
	 * fires 300,000 ms from now, replacing any pending one.
	 */
	public static void StartTrigSmart(Context cont, int minutes) {
			
		try {
			
			// StopTrigSmart already cancels the alarm, so the cancel that follows repeats that
			// step.
			StopTrigSmart(cont);
			
			Intent activate2 = new Intent(cont, AlarmSmartTrigger.class);
			PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, activate2, 0);
			AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
			try {
				alarams2.cancel(alarmIntent2);
			}
			catch (Exception e) {
			}
			
			try {
				alarams2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 1000 * 60 * minutes, alarmIntent2);
			}
			catch (Exception e) {
			}
		}
		catch (Exception e) {
		}
			
	}
	
	/**
	 * Cancels the AlarmSmartTrigger alarm and stops the matching component three times, ignoring
	 * each failure.
	 */
	public static void StopTrigSmart(Context cont) {
			
		Intent activate2 = new Intent(cont, AlarmSmartTrigger.class);
		PendingIntent alarmIntent2 = PendingIntent.getBroadcast(cont, 0, activate2, 0);
		AlarmManager alarams2 = (AlarmManager) cont.getSystemService(cont.ALARM_SERVICE);
			
		for (int i = 0; i < 3; i++) {
			try {
				alarams2.cancel(alarmIntent2);
			}
			catch (Exception e) {
			}
		
				try {
					cont.stopService(new Intent(cont, AlarmSmartTrigger.class));
				}
				catch (Exception e) {
				}
			}
			
		}
	
	
	/**
	 * Compares serv with each running service's fully qualified class name, so a bare simple name
	 * never matches; Integer.MAX_VALUE removes the limit on how many services are listed.
	 */
	public static boolean isMyServiceRunning(Context c, String serv) {
	    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	if (serv.equals(service.service.getClassName())) {
	    		return true;
	        }
	    }
	    return false;
	}
		
		
}
