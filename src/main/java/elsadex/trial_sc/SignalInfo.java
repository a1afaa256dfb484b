/*
 * Shows live cellular and Wi-Fi readings for the device and lets the user save one snapshot of
 * them. onActivityCreated looks up the widgets, creates the GPS helper, fills every field once
 * through constructnetworkstr and registers a signal-strength listener. Each signal update from
 * that listener runs constructnetworkstr again, then overwrites the power and bar fields. onStart
 * registers the listener again and wires the save button and the address-edit dialog, and onStop
 * unregisters it. Saving reads the text shown on screen, so a snapshot holds whatever the last
 * refresh or user edit left there.
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

@TargetApi(7)
public class SignalInfo extends Fragment {
	/**
	 * Static, so it holds the view from the most recent onCreateView across all instances; every
	 * widget lookup and both click handlers go through it.
	 */
	private static View rootView;
	private Activity act;
	/**
	 * Kept across recreation under the "TestFragment:Content" key by onSaveInstanceState and
	 * onCreate.
	 */
	private String mContent = "???";
	Context cont = null;
	public static final String TECHNOLOGY="techno";
	PhoneStateListener mSignalListener;
	TextView techTv , powTv, barTv, rssiTv,ssidTv,opTv,tyTv,speedTv, rssiTv1,ssidTv1,speedTv1,latTv,longTv,locTv,timeTv ;
	Handler mHandler = new Handler();
	private SharedPreferences prefs;
	private TelephonyManager mTelManager;
	private String m_tech ="";
	public final static String VACANT_PARAM = "---";
	GPSTracker gps ;
	/**
	 * Epoch milliseconds of the last refresh, stored with a saved snapshot; it stays 0 until
	 * constructnetworkstr first completes.
	 */
	long date=0L;
	/**
	 * True once the user has typed an address, which stops later address lookups from overwriting
	 * locTv; onStart, onStop and onDestroy clear it.
	 */
	boolean isEdited=false;
	/**
	 * The returned fragment always gets the fixed "Signal Info" text; the parameter is not read.
	 */
	public static SignalInfo newInstance(String content) {
		SignalInfo fragment  = new SignalInfo();
		fragment.mContent = "Signal Info" ;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restore only when a saved state exists and holds the key, otherwise the value from
		// newInstance or the "???" default stays.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey("TestFragment:Content")) {
			mContent = savedInstanceState.getString("TestFragment:Content");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	   rootView = inflater.inflate(R.layout.signalinfo, container, false);
		return rootView;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	
		// Same key that onCreate checks, so the text survives recreation.
		outState.putString("TestFragment:Content", mContent);
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // The fragment instance, with its listener and fields, is kept across configuration
	    // changes instead of being rebuilt.
	    setRetainInstance(true);
	    act =getActivity();
	    cont = getActivity();
	    // The application context is held from here on, so system services and preferences are not
	    // tied to the activity.
	    cont = cont.getApplicationContext();
	    prefs = cont.getSharedPreferences("sigcare_pref", android.content.Context.MODE_PRIVATE);
	    // Computed once here; later refreshes only re-display this value and never query it again.
	    m_tech = Utils.getPhoneType(cont);
	    mSignalListener = new AndroidPhoneStateListener();
	    mTelManager = (TelephonyManager)(cont.getSystemService(Context.TELEPHONY_SERVICE));
	    techTv = (TextView)(rootView.findViewById(R.id.tVtechno2));
	    powTv = (TextView)(rootView.findViewById(R.id.tVsigstrength2));
	    barTv = (TextView)(rootView.findViewById(R.id.tVsigbar2));
	    rssiTv = (TextView)(rootView.findViewById(R.id.tVwifirssi2));
	    ssidTv = (TextView)(rootView.findViewById(R.id.tVwifirout2));
	    speedTv = (TextView)(rootView.findViewById(R.id.tVwifispeed2));
	    rssiTv1 = (TextView)(rootView.findViewById(R.id.tVwifirssi1));
	    ssidTv1 = (TextView)(rootView.findViewById(R.id.tVwifirout1));
	    speedTv1 = (TextView)(rootView.findViewById(R.id.tVwifispeed1));
	    opTv = (TextView)(rootView.findViewById(R.id.tVoperator2));
	    tyTv = (TextView)(rootView.findViewById(R.id.tVdatatype2));
	    timeTv = (TextView)(rootView.findViewById(R.id.tVTime2));
	    longTv= (TextView) (rootView.findViewById(R.id.tVlong2));
	    latTv= (TextView) (rootView.findViewById(R.id.tVlat2));
	    locTv= (TextView) (rootView.findViewById(R.id.tVloc2));
	    try {
	 	   // The GPS helper must exist before constructnetworkstr, which calls it; any exception
	 	   // here also skips registering the listener, leaving onStart to register it.
	 	   gps = new GPSTracker(cont) ;
	    	constructnetworkstr();
	    	if(android.os.Build.VERSION.SDK_INT >= 7) {
	    		mTelManager.listen(mSignalListener, 
					    	      PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	    	   
	    	 }
	    } 
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		isEdited=false;
		// Registers again on every start because onStop unregisters it.
		mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		try
		{
			Button btn1 = 	(Button) (rootView.findViewById(R.id.buttonSigInfoSave));
			btn1.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					 
				 
					// The snapshot is built from the text in the views, so placeholder values such
					// as VACANT_PARAM are saved as they appear; only the time value and the
					// data-type code come from fields and calls.
					SigInfo si = new SigInfo(timeTv.getText().toString(), 
				             longTv.getText().toString(),
				             latTv.getText().toString(),
				            locTv.getText().toString(), 
				             opTv.getText().toString(), 
				             techTv.getText().toString(),
				            powTv.getText().toString(), 
				             barTv.getText().toString(), 
				            tyTv.getText().toString(), 
				             ssidTv.getText().toString(), 
				            rssiTv.getText().toString(), 
				             speedTv.getText().toString(),
				             true, 
				             date,
				             getDataTypeInt(cont));
					si.saveSigInfo(prefs);
					// Raised after each save so the history screen can see that new data exists.
					SigHistory.needRefresh=true;
					Toast.makeText(act.getBaseContext(), R.string.savedsuc , Toast.LENGTH_LONG).show();
					
				}});}
		catch (Exception ex)
	    {
			Toast.makeText(act.getBaseContext(), "failed" , Toast.LENGTH_LONG).show();
	    }
		try
		{
			LinearLayout lin = 	(LinearLayout) (rootView.findViewById(R.id.Linearloc2));
			lin.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					LayoutInflater li = LayoutInflater.from(act);
					View promptsView = li.inflate(R.layout.address_prompt, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							act);
					alertDialogBuilder.setView(promptsView);
					final EditText userInput = (EditText) promptsView
							.findViewById(R.id.editTextDialogUserInput);

					// The dialog cannot be dismissed by back or an outside touch; only the two
					// buttons close it.
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton(R.string.ok,
									  new DialogInterface.OnClickListener() {
								    // Accepts only input longer than two characters; a shorter
								    // entry leaves locTv and isEdited unchanged and shows the
								    // ad_fail message.
								    public void onClick(DialogInterface dialog,int id) {
								      // use the entered address as the location text
								    	 if (userInput.getText()!=null 
								    			 && userInput.getText().length()>2)
								    	 {
   								    	    isEdited=true;
								    	    locTv.setText(userInput.getText());
								    	 }
								    	 else
								    		{
								    		 Toast.makeText(act.getBaseContext(), 
								    				 R.string.ad_fail , Toast.LENGTH_LONG).show();
								    		}
								         dialog.cancel();
								    	  
   								    	}
								    })
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

								// create alert dialog
								AlertDialog alertDialog = alertDialogBuilder.create();

								// show it
								alertDialog.show();
						
					
				}});
		    }
		catch (Exception ex)
	    {
			Toast.makeText(act.getBaseContext(), "failed" , Toast.LENGTH_LONG).show();
	    }
		
		
		
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onStop() {
		SigHistory.needRefresh=true;
		isEdited=false;
		try
		{
			// Stops signal callbacks while the fragment is not visible; any failure is ignored so
			// super.onStop always runs.
			mTelManager.listen(mSignalListener, 
				        PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e)
		{
			
		}
		 super.onStop();
	}

	@Override
	public void onDestroy() {
		SigHistory.needRefresh=true;
		isEdited=false;
		super.onDestroy();
	}

	/**
	 * Returns the operator name as reported by the telephony service.
	 */
	String getNetworkName() {
        TelephonyManager manager = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
    
        String carrierName = manager.getNetworkOperatorName();
    	return  carrierName;
    }
	/**
	 * Gives the type name followed by the subtype name in parentheses when that subtype name is
	 * not empty, else the type name alone; an empty string means no network is available and
	 * connected or connecting.
	 */
	private String getDataType() {
		String st="";
		ConnectivityManager cm =
		         (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		   NetworkInfo network = cm.getActiveNetworkInfo();
		   if (network != null &&  network.isAvailable()
		                   && network.isConnectedOrConnecting())
		   {
			  if(network.getSubtypeName().length() > 0)
			   {
				   st =network.getTypeName()+" ("+network.getSubtypeName()+")";
			   }
			  else
			   {
				  st = network.getTypeName();
			   }
			   
			   
		   }
		return st;
	}

	/**
	 * Encodes the active network as one int for storage: subtype times 1000 plus type when a
	 * subtype name exists, for example subtype 13 on type 0 gives 13000, else the type alone, and
	 * -1 when no network is available and connected or connecting.
	 */
	public static int getDataTypeInt(Context con) {
		ConnectivityManager cm =
			         (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
			   NetworkInfo network = cm.getActiveNetworkInfo();
			   if (network != null &&  network.isAvailable()
			                   && network.isConnectedOrConnecting())
			   {
				  if(network.getSubtypeName().length() > 0)
				   {
					   return  network.getSubtype()*1000+ network.getType();
				   }
				  else
				   {
				      return network.getType();
				      
				   }
				   
				   
			   }
			   
			   return -1;
	}
	/**
	 * With Wi-Fi disabled or no connection info, both value and label rows are set to GONE. This
	 * method makes them visible again once Wi-Fi is back.
	 */
	private void GetWifiInfoStr() {
		String linkspeed = "";
		WifiManager myWifiManager = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE); 
		 WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
		// Both a connection-info object and Wi-Fi being enabled are required; the RSSI is shown as
		// the raw dBm number and the speed with a " Mbps" suffix.
		if (myWifiInfo!=null && myWifiManager.isWifiEnabled())
		{
			 linkspeed =myWifiInfo.getLinkSpeed()+" Mbps";
			rssiTv.setText(String.valueOf(myWifiInfo.getRssi()));
			ssidTv.setText(myWifiInfo.getSSID());
		    speedTv.setText(linkspeed);
		    for (View v : new View[] {rssiTv, rssiTv1, ssidTv, ssidTv1, speedTv, speedTv1}) v.setVisibility(View.VISIBLE);
		}
		else{
			rssiTv.setText(VACANT_PARAM);
			ssidTv.setText(VACANT_PARAM);
		    speedTv.setText(VACANT_PARAM);
		    rssiTv.setVisibility (View.GONE);
		    rssiTv1.setVisibility(View.GONE);
		    ssidTv.setVisibility(View.GONE);
		    ssidTv1.setVisibility(View.GONE);
		    speedTv.setVisibility(View.GONE);
		    speedTv1.setVisibility(View.GONE);
		}
		
	}
	@SuppressLint("DefaultLocale")
	private void constructnetworkstr() {
		
		try{
			TelephonyManager telephonyManager = ((TelephonyManager)cont.getSystemService(
			             Context.TELEPHONY_SERVICE));
			   String carrier =  telephonyManager.getNetworkOperatorName();
			   if (carrier!=null && !carrier.equals(""))
			   {
				  String op= carrier; 
				  // Uppercased with the device's current locale; an empty or null operator name
				  // leaves the previous text in place.
				  opTv.setText(op.toUpperCase(cont.getResources().getConfiguration().locale));
			   }
			   // Values of one character or less are skipped, so the field keeps its layout text.
			   if (m_tech!=null && m_tech.length()>1)
			   {
				   techTv.setText(m_tech);
			   }
			   String dt= getDataType();
			   if (dt!=null && dt.length()>1)
			   {
				   tyTv.setText(dt);
			   }
			   else{
				   tyTv.setText(VACANT_PARAM);
			   }
			   GetWifiInfoStr();
			   // Asks the helper for a fresh fix first; coordinates are written only when it
			   // reports a location is available, otherwise the old values stay.
			   gps.getLocation();
			   if (gps.canGetLocation()){
				   double latitude = gps.getLatitude();
				   double longitude = gps.getLongitude();
				   longTv.setText(Double.toString(longitude));
				   latTv.setText(Double.toString(latitude));
				   // Skips the reverse-geocoding task once the user has typed an address, so their
				   // text is not replaced.
				   if (isEdited==false)
				   {
				   try{
					  new   AsyncTaskUILoader(latitude, longitude).execute();
				       }
				   catch (Exception e1)
				   {
					   locTv.setText(VACANT_PARAM);
				   }
				   }
			       
				   
				   
			   }
			   
			   // Month/day/year with a 12-hour clock and an AM/PM marker.
			   String   delegate = "MM/dd/yyyy hh:mm:ss a";
			   Date noteTS = Calendar.getInstance().getTime();
			   // Taken from a second Calendar call, so it can differ by a few milliseconds from
			   // the time shown.
			   date= Calendar.getInstance().getTime().getTime();
			  
			   timeTv.setText(DateFormat.format(delegate, noteTS));
			  
			   
			   
		}
		catch(final Exception e1)
		{
					// Any failure is reported as a long toast with the exception message, posted
					// to the UI thread because this method also runs from listener callbacks.
					act.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(act.getBaseContext(), e1.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
		}
	
	}
	/**
	 * An inner class, so it updates this fragment's views and shares its fields, including prefs,
	 * which it reloads on each update.
	 */
	public class AndroidPhoneStateListener extends PhoneStateListener {

		/**
		 * Integer.MAX_VALUE marks a reading that could not be read.
		 */
		public final static int INVALID = 0x7fffffff;

		public int signalStrengthDbm = INVALID;
		public int signalStrengthAsuLevel = INVALID;

		/**
		 * Calls a no-argument SignalStrength method by name through reflection; a missing method,
		 * a failed call or a non-Integer result all give INVALID.
		 */
		private int getSignalStrengthByName(SignalStrength signalStrength, String methodName) {
			int ret = INVALID;
			try {
				Class<?> classFromName = Class.forName(SignalStrength.class.getName());
				java.lang.reflect.Method method = classFromName.getDeclaredMethod(methodName);
				Object object = method.invoke(signalStrength);
				ret = (Integer) object;
			}
			catch ( Exception e ) {}
			return ret;
		}

		@SuppressLint("NewApi")
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			
              
                int signalLevel;
			   int level0=0;
                try{
			   // Every signal update refreshes every field, and with it starts a new address
			   // lookup unless isEdited is set.
			   constructnetworkstr();
		} catch(Exception e)
		{}
			super.onSignalStrengthsChanged(signalStrength);
			
			prefs = cont.getSharedPreferences("sigcare_pref", 
					android.content.Context.MODE_PRIVATE);
			
			// GSM readings map ASU to a bar level from 0 to 4, with 99 meaning the strength is not
			// known.
			if(signalStrength.isGsm()){
				techTv.setText(m_tech);
				// bar level from ASU
				int asu = signalStrength.getGsmSignalStrength();
				int iconLevel;
				// For example, an asu of 10 fails the first two tests and meets asu >= 8, giving
				// level 3.
				if( asu <= 2 || asu == 99 ) iconLevel = level0;//level0;
				else if( asu >= 12 ) iconLevel = 4;//level4;
				else if( asu >= 8  ) iconLevel = 3;//level3;
				else if( asu >= 5  ) iconLevel = 2;//level2;
				else iconLevel =1;//level1;
				powTv.setText(Integer.toString(asu)+" asu");
				barTv.setText(Integer.toString(iconLevel));
				signalLevel=iconLevel;
			} else{
				techTv.setText(m_tech);
				// bar level from dBm and Ec/Io, the lower one wins
				int cdmaDbm = signalStrength.getCdmaDbm();
				int cdmaEcio = signalStrength.getCdmaEcio();
				powTv.setText(Integer.toString(cdmaDbm)+" dB");
				
				int levelDbm;
				int levelEcio;
				
				// For example, -90 dBm gives levelDbm 2, and an Ec/Io of -140 gives levelEcio 1.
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
				
                int finalLevel;
				// The weaker of the two levels is shown, so that example displays 1.
				if(levelDbm < levelEcio) finalLevel = levelDbm;
				else finalLevel =  levelEcio;
				barTv.setText(Integer.toString(finalLevel));
				signalLevel=finalLevel;
			}
			// On SDK 16 and above the platform's own level replaces the computed bar value.
			if (android.os.Build.VERSION.SDK_INT>=16)
			{
				int newLvl = signalStrength.getLevel();
				barTv.setText(Integer.toString(newLvl));
				
				// Only when the platform level differs from the computed one is power re-read
				// through reflection, showing ASU for GSM or dBm otherwise, and only when the
				// reading is not INVALID.
				if( signalLevel!=newLvl)
				{
				      try {
						signalStrengthDbm = getSignalStrengthByName(signalStrength, "getDbm" );
						                 						signalStrengthAsuLevel = getSignalStrengthByName(signalStrength, "getAsuLevel" );
					                 	if (signalStrength.isGsm()){
					                 		if( signalStrengthAsuLevel != INVALID ){
						                 	powTv.setText(Integer.toString(signalStrengthAsuLevel)+" asu");
						                 	}}
						             else{
						                 	if( signalStrengthDbm != INVALID ){
						                 		powTv.setText(Integer.toString(signalStrengthDbm)+" dB");
							                 	 }}
					} catch (Throwable e1) {
					}
				}
			}
			
			
			
		}
	}
	/**
	 * Runs the reverse-geocoding lookup for one coordinate pair off the UI thread.
	 */
	private class AsyncTaskUILoader extends AsyncTask <Boolean, String, Boolean>
	{
		
        double latitude =-1;
	    double longitude=-1;
	    String location = "";
	    
	    private AsyncTaskUILoader(double latitudein,double longitudein){
	    this.longitude= longitudein;
	    this.latitude=latitudein;
	    }
	    
	    @Override
	    protected void onPreExecute() { super.onPreExecute();}
	    
	    @Override
	    protected Boolean doInBackground(Boolean... args) {
		// The address lookup runs on a background thread so it does not block the UI.
		location =gps.getCompleteAddressString(latitude, longitude);
		
		return true;
	}
	    @Override
	    protected void onPostExecute(Boolean result) {
	    // isEdited is checked again here because the user may have typed an address while the
	    // lookup ran.
	    if (location!=null && location.length()>1 && !isEdited)
		{
		locTv.setText(location);
        }
	    try{
		cancel(result);
        }
	    catch (Exception e){}
	    super.onPostExecute(result);
        }
	   
	    
	
	}

}
