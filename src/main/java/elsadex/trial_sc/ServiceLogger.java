/*
 * Captures one snapshot of carrier, data connection, Wi-Fi, location, time and signal strength and
 * saves it as a SigInfo in the "sigcare_pref" preferences. onStartCommand prepares the telephony
 * manager and listener, then an AsyncTask runs doSomethingRepeatedly, which fills the snapshot
 * fields through constructnetworkstr and registers the listener for signal strength updates. The
 * listener's first onSignalStrengthsChanged callback refreshes the snapshot, works out power and
 * bars, saves the record, unregisters itself and stops the service. The string fields, initialised
 * to "---", are state shared between these two paths.
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class ServiceLogger extends Service {

	/**
	 * Holds the application context, assigned in both onCreate and onStartCommand;
	 * isInstanceCreated reports true once either has run.
	 */
	static Context cont = null;
	
    public static boolean isInstanceCreated() {
        return cont != null;
    }
    
	SharedPreferences prefs;	
    private final IBinder binder = new MyBinder();
    /**
     * Lets a bound client reach this service object; onBind hands out the single binder instance.
     */
    public class MyBinder extends Binder
    {
    	ServiceLogger getService() 
    	{
    		return ServiceLogger.this;
    	}
    }
    
    public class DoBackgroundTask extends AsyncTask<URL, Integer, Long> {
		  /**
		   * Runs the capture once off the main thread; the returned value is not used because
		   * onPostExecute is empty.
		   */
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
    public void onCreate(){
    	cont = getApplicationContext();
    }
    
    GPSTracker gps;
    private TelephonyManager mTelManager;
    PhoneStateListener mSignalListener;
    String m_tech = "---";
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
    	cont = getApplicationContext();
    	try{
    	
			// The listener is created only once per service object, so repeated start commands
			// reuse it.
			if (mSignalListener == null) mSignalListener  = new AndroidPhoneStateListener();
			mTelManager = (TelephonyManager) cont.getSystemService(Service.TELEPHONY_SERVICE);
			// The phone type is read once per start and passed into every SigInfo saved
			// afterwards.
			m_tech =  Utils.getPhoneType(cont);
	        
			new DoBackgroundTask().execute(new URL[0]);
    	}catch(Exception e){}
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}
    
    @SuppressLint("InlinedApi") 
	private void doSomethingRepeatedly() {
    	try{
	        
	        // constructnetworkstr reads gps, so the tracker must be assigned before that call.
	        gps = new GPSTracker(cont);
	        try{
	        	// Fills the snapshot fields before any signal callback arrives; on failure, the
	        	// earlier values stay in place.
	        	constructnetworkstr();
	        }catch(Exception e){}
	        
	        // Registering the listener is what leads to onSignalStrengthsChanged, which saves the
	        // record and stops the service; without this call, nothing is saved.
	        if (Build.VERSION.SDK_INT >= 7)
	        	mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    	}catch(Exception eee){}
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    
    /**
     * Capture time in epoch milliseconds, set together with time in constructnetworkstr.
     */
    long date = 0;
    String time = "---";
	String longitude = "---";
	String latitude = "---";
	String location = "---";
	String operator = "---";
	String power = "---";
	String bars = "---";
	String dataType = "---"; 	
	String wifiSSID = "---";
	String wifiRSSI = "---";
	String wifiSpeed = "---";
	/**
	 * Never reassigned in this class, so every SigInfo saved here carries false.
	 */
	boolean isUserSaved = false;
	private void GetWifiInfoStr() 
	{
		WifiManager myWifiManager = (WifiManager) cont.getSystemService(Service.WIFI_SERVICE);
		WifiInfo myWifiInfo = myWifiManager.getConnectionInfo(); 

		// A disabled radio or missing connection info resets all three fields to "---", so values
		// from an earlier capture do not remain.
		if( myWifiInfo == null || !myWifiManager.isWifiEnabled())
		{
			wifiRSSI = "---";
			wifiSSID = "---";
			wifiSpeed = "---";
			return;
		}
		// A link speed of 72 becomes "72 Mbps"; the RSSI is kept as its raw integer text.
		String linkspeed = myWifiInfo.getLinkSpeed() + " Mbps"; 
		String rssi = String.valueOf(myWifiInfo.getRssi());
		String ssid = myWifiInfo.getSSID();
		wifiRSSI = rssi;
		wifiSSID = ssid;
		wifiSpeed = linkspeed;
	} 
	
	/**
	 * Returns human readable String corresponding to the 
	 * type of connection being used to transmit data
	 */
	private String getDataType()
	{
		String st = "";
		ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Returns an empty string when there is no active, usable network; a connection with
		// subtype "LTE" on type "MOBILE" gives "MOBILE (LTE)", and an empty subtype gives just the
		// type name.
		if (network != null && network.isAvailable() && network.isConnectedOrConnecting())
		{
			if( network.getSubtypeName().length() > 0)
				st = network.getTypeName() + " (" + network.getSubtypeName() +")";
			else
				st = network.getTypeName();
		}
		return st;
	}
		@SuppressLint("DefaultLocale")
		private void constructnetworkstr()
		{
			try{
				TelephonyManager telephonyManager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
		    	String carrier = telephonyManager.getNetworkOperatorName(); 
		    	// An empty carrier name leaves the previous operator value unchanged; otherwise
		    	// the name is upper-cased with the device's configured locale.
		    	if( carrier != null && !carrier.equals("")) 
		    		operator = carrier.toUpperCase(cont.getResources().getConfiguration().locale);
		    	
		    	String dt = getDataType();
		    	// The length check turns an empty result from getDataType into "---".
		    	if( dt != null && dt.length() > 1)
		    		dataType = dt;
		    	else
		    		dataType = "---";
		    	
		    	GetWifiInfoStr();
		    	
		    	// grab location information
		    	gps.getLocation();
		        // check if GPS enabled     
		        if(gps.canGetLocation()){          
		            // Coordinates and address are updated only when the tracker reports it can get
		            // a location; otherwise the previous values remain. These locals shadow the
		            // fields, hence the this. prefix below.
		            double latitude = gps.getLatitude();
		            double longitude = gps.getLongitude();            
		            this.longitude = Double.toString(longitude);
		            this.latitude = Double.toString(latitude);
		            this.location = gps.getCompleteAddressString(latitude,longitude);
		        }      		
		        
		        // get time information
		        String delegate = "MM/dd/yyyy hh:mm:ss a";
		        final Date noteTS = Calendar.getInstance().getTime();
		        // date stores milliseconds for sorting or comparison, while time stores the
		        // 12-hour display text with an AM/PM marker.
		        date = Calendar.getInstance().getTime().getTime();
		       	time = DateFormat.format(delegate, noteTS).toString();
		       			       	
			}catch(Exception e){}
		}
	

		/**
		 * Acts as a one-shot listener: it saves a single reading, then unregisters itself and
		 * stops the service.
		 */
		public class AndroidPhoneStateListener extends PhoneStateListener {

			/**
			 * Sentinel meaning a reflected value could not be obtained.
			 */
			public static final int INVALID = Integer.MAX_VALUE;
			public int signalStrengthDbm = INVALID;
			public int signalStrengthAsuLevel = INVALID;

			private int getSignalStrengthByName(SignalStrength ss, String methodName)
			{
			    try
			    {
			        // Calls the named no-argument SignalStrength method by reflection; any
			        // failure, such as a missing method or a null or non-Integer result, yields
			        // INVALID.
			        Class<?> classFromName = Class.forName(SignalStrength.class.getName());
			        Method method = classFromName.getDeclaredMethod(methodName);
			        Object object = method.invoke(ss);
			        int ssig = (Integer) object;
			        return ssig;
			    }catch (Exception ex) {  }
			    return INVALID;
			}
			
		    @SuppressLint("NewApi")
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		        try{
		        	// Refreshes the snapshot first, so the saved record pairs this reading with
		        	// the current network and location.
		        	constructnetworkstr();
		        }catch(Exception e){}
		    	
		        super.onSignalStrengthsChanged(signalStrength);
		        
		        // This is the only place in the class where prefs is assigned, and saveSigInfo
		        // below needs it.
		        prefs = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);
		        
		        int level;
		        
		        if (signalStrength.isGsm()) {
		        	
		            // Signal strength
		        	int asu = signalStrength.getGsmSignalStrength();
		            
			        // GSM maps ASU to bars, with 99 meaning unknown and values up to 2 giving 0;
			        // for example, asu 10 falls under ">= 8", so level is 3 and power is "10 asu".
			        if (asu <= 2 || asu == 99) level = 0;
			        else if (asu >= 12) level = 4;
			        else if (asu >= 8)  level = 3;
			        else if (asu >= 5)  level = 2;
			        else level = 1;
		            
		            	            
		            power = Integer.toString(asu) + " asu";
		            bars = Integer.toString(level);

		        } else{
		        	int CDBM = signalStrength.getCdmaDbm();
		        	int ECIONum = signalStrength.getCdmaEcio();
		        	
		           power = Integer.toString(CDBM) + " dB";
		                	
		        	int levelDbm;
		        	int levelEcio;

		        	// CDMA takes the weaker of the dBm level and the Ec/Io level; for example, -80
		        	// dBm gives 3 and Ec/Io -140 gives 1, so bars becomes "1".
		        	if (CDBM >= -75) levelDbm = 4;
		        	else if (CDBM >= -85) levelDbm = 3;
		        	else if (CDBM >= -95) levelDbm = 2;
		        	else if (CDBM >= -100) levelDbm = 1;
		        	else levelDbm = 0;

		        	if (ECIONum >= -90) levelEcio = 4;
		        	else if (ECIONum >= -110) levelEcio = 3;
		        	else if (ECIONum >= -130) levelEcio = 2;
		        	else if (ECIONum >= -150) levelEcio = 1;
		        	else levelEcio = 0;

		            level = (levelDbm < levelEcio) ? levelDbm : levelEcio;
		            bars = Integer.toString(level);
		        }
		        
		        // On API 16 and above, bars is replaced by the platform's getLevel(); when that
		        // disagrees with the locally computed level, power is replaced by the reflected
		        // ASU level for GSM or dBm otherwise, but only if the value was obtained.
		        if (Build.VERSION.SDK_INT >= 16) { 
			        int newLvl = signalStrength.getLevel();
			        bars = Integer.toString(newLvl);
			        if (level != newLvl) {
						// Signal strength dBm
						try 
					    {
							signalStrengthDbm = getSignalStrengthByName(signalStrength, "getDbm");
							signalStrengthAsuLevel = getSignalStrengthByName(signalStrength, "getAsuLevel");

						}
						catch (Throwable except) {}
						
						if (signalStrength.isGsm()) {
							if (signalStrengthAsuLevel != INVALID) power = Integer.toString(signalStrengthAsuLevel) + " asu";

						} else {
							if (signalStrengthDbm != INVALID) power = Integer.toString(signalStrengthDbm) + " dB";
						}
			        }
		        }
		        
		        if (Build.VERSION.SDK_INT >= 16) { bars = Integer.toString(signalStrength.getLevel()); }
				
				// Combines the snapshot fields with the phone type and SignalInfo's data type
				// code; saveSigInfo persists the record into prefs.
				SigInfo si = new SigInfo(time, longitude, latitude, location, operator, m_tech, power, bars, dataType,
													wifiSSID, wifiRSSI, wifiSpeed, isUserSaved, date, SignalInfo.getDataTypeInt(cont));
				si.saveSigInfo(prefs);

		        try{
					// Unregistering before stopSelf keeps later signal updates from saving further
					// records.
					mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
		        }catch(Exception de){}
				stopSelf();
		    }
		}
}
