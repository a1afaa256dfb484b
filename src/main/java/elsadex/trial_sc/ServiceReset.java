/*
 * Runs a timed radio reset cycle unless the "sigcare_callactive" preference is set; in that case
 * it only appends a skip line to the "sigcare_logging" log and stops. Otherwise a background task
 * calls Utils.setRadioGingerplus with true, turns Wi-Fi off if it is connected or connecting, and
 * schedules mTogOff 10 seconds later. mTogOff reverses both steps, posts a reset notification,
 * appends a timestamped log line and stops the service. The wifiIsDisabled flag and prefs are
 * state shared between the background step and the delayed runnable.
 */
package elsadex.trial_sc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.net.URL;

public class ServiceReset extends Service {
    
	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy, so isInstanceCreated reports
	 * whether the service is currently alive.
	 */
	static Context instance = null;
	
    public static boolean isInstanceCreated() {
        return instance != null;
    }
    
	SharedPreferences prefs;
	
    private final IBinder binder = new MyBinder();
    public class MyBinder extends Binder
    {
    	ServiceReset getService() 
    	{
    		return ServiceReset.this;
    	}
    }
    
    public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
		  protected Long doInBackground(URL... urls) {
			doSomethingRepeatedly();
		    return (long) 0;
		  }

		  protected void onPostExecute(Long result) {
		  }
    }
    
    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onCreate(){ instance = this; }
    
    /**
     * Created while the service object is constructed on the main thread, so mTogOff runs on the
     * main looper even though it is posted from the AsyncTask's background thread.
     */
    Handler mHandler = new Handler();
    /**
     * Remembers whether this service turned Wi-Fi off, so Wi-Fi is turned back on only in that
     * case.
     */
    private boolean wifiIsDisabled = false;
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
    	instance = this;
    	
    	// prefs must be assigned before either branch, because mTogOff reads and writes the log
    	// through it.
    	prefs = instance.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
    	if( !prefs.getBoolean("sigcare_callactive", false))
    	{
	        try{
	        	new DoBackgroundTask().execute(new URL[0]);
	        }catch(Exception e){
	        }
    	}else
    	{
    		String log = prefs.getString("sigcare_logging", "");
     		
    		// Appends rather than replaces, so the log shown by the menu accumulates entries, each
    		// preceded by a blank line and a timestamp.
    		log += "\n\n" + Utils.getDateTime(System.currentTimeMillis()) + ":\nA call is active, Not running SigCare algorith now!"; 
    		prefs.edit().putString("sigcare_logging", log).commit();
    		stopSelf();
    	}

		return START_STICKY;
	}
    
    private void doSomethingRepeatedly() {
    	
    	// Passes true to Utils.setRadioGingerplus; mTogOff undoes this with toggleAero(0).
    	toggleAero(1);
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi counts as active only when it is CONNECTED or CONNECTING; otherwise it is left
        // alone and not re-enabled later.
        if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
                || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING)) {
        
        	WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        	w.setWifiEnabled(false);
        	wifiIsDisabled = true;
        }
        
        // Schedules the reversal 10000 ms later on the main-thread handler.
        mHandler.postDelayed(mTogOff, 10000); // runs once after 10 seconds
    	
    }
    
	private Runnable mTogOff = new Runnable()
    {
        @Override
        public void run()
        {
        	toggleAero(0);
        	
        	if (wifiIsDisabled) {
                wifiIsDisabled = false;
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
            }
    		
    		Utils.MakeNotificationReset(ServiceReset.this);
    		
    		String log = prefs.getString("sigcare_logging", "");
     		
    		log += "\n\n" + Utils.getDateTime(System.currentTimeMillis()) + ":\nRunning SigCare algorith"; 
    		prefs.edit().putString("sigcare_logging", log).commit();    		
    		// Drops any other queued copy of this runnable before the service stops itself.
    		mHandler.removeCallbacks(mTogOff);
    		stopSelf();
        }
    };
    
    private void toggleAero(int tog)
    {
    	Utils.setRadioGingerplus(ServiceReset.this, tog == 1);
    }
    
    @Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	


}
