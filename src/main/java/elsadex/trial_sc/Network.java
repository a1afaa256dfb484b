/*
 * Runs a user-triggered signal reset from a fragment screen. The boost button disables itself and
 * starts a frame animation. It calls Utils.setRadioGingerplus with true and turns Wi-Fi off if it
 * is connected or connecting, and a delayed task reverses both after 8 seconds. Refresh queues a
 * chain of Handler runnables that rewrite the status text at fixed delays, and registers a
 * listener for signal strengths. A usable GSM or CDMA reading makes the listener cancel the
 * pending stages, reschedule the remaining ones sooner, queue the success text and unregister
 * itself. A 60-second fallback task ends the run otherwise, and every step reaches the views
 * through the shared static rootView.
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Network extends Fragment {

    /**
     * Keys into the preferences file named by prefName; of these only NUM_USED and LOGGING are
     * read or written in this class.
     */
    public static final String ANALYSIS_ONOFF = "sigcare_analysisonoff";
    public static final String LOGGING = "sigcare_logging";
    public static final String NUM_USED = "sigcare_numused";
    public static final String TECHNOLOGY = "techno";
    public static final String AUTO_MODE = "sigcare_automode";
    public static final String ANALYSIS_TRIG_TIME = "sigcare_analysistrigtime";
    public static final String AUTO_TRIG_TIME = "sigcare_autotrigtime";
    public static final String DATA_ONOFF = "sigcare_dataonoff";
    public static final String AUTO_ONOFF = "sigcare_autoonoff";
    public static final String AUTO_TRIG_SMART = "sigcare_autotrigsmart";
    public static final String AUTO_THRESHOLD_SMART = "sigcare_autotthresholdsmart";
    private Activity act;
    PhoneStateListener mSignalListener;
    ImageView animView;
    AnimationDrawable frameAnimation;
    /**
     * Static, so shared by every instance; written only through the instance setter and read
     * through the static getter.
     */
    private static NotificationManager myNotificationManager;
    private TextView progt;
    Context cont = null;
    /**
     * Created when the fragment object is built, so every posted runnable runs on that thread's
     * looper and may touch views.
     */
    Handler mHandler = new Handler();
    private String m_tech = "";
    public static final String prefName = "sigcare_pref";
    private TelephonyManager mTelManager;
    private SharedPreferences prefs;
    /**
     * Launch counter loaded from and saved to NUM_USED; a value of 1 marks the first run.
     */
    private int m_numused = 0;

    /**
     * Posted 4 seconds after stopanim; it replaces the animated background with a single static
     * drawable.
     */
    Runnable mstop = new Runnable() {
        // Call on main thread
        public void run() {
            frameAnimation.stop();
            animView.setBackgroundResource(R.drawable.signal9);
            mHandler.removeCallbacks(mstop);

        }

    };

    /**
     * Runs 8 seconds after Refresh to undo toggleAero(1), restore Wi-Fi, re-enable the button and
     * append a timestamped entry to the log preference.
     */
    private Runnable mTogOff = new Runnable() {

        public void run() {
            toggleAero(0);
            // Wi-Fi is turned back on only when Refresh turned it off, and the flag is cleared
            // first so a later run starts from false.
            if (wifiIsDisabled) {
                wifiIsDisabled = false;
                WifiManager wifiManager = (WifiManager) cont
                        .getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
            }
            final Button btn1 = (Button) rootView
                    .findViewById(R.id.buttonnetboost);
            btn1.setEnabled(true);
            Utils.MakeNotificationReset(cont);
            // Starts from an empty string when the key is absent, so the log string grows by one
            // entry per run.
            String appendLog = prefs.getString(LOGGING, "") + "\n\n"
                    + Utils.getDateTime(System.currentTimeMillis())
                    + ":\nRunning SigCare algorith from app home...";
            prefs.edit().putString(LOGGING, appendLog).commit();
            mHandler.removeCallbacks(mTogOff);
        }

    };

    /**
     * Set by Refresh when it disables Wi-Fi and read by mTogOff to decide whether to enable it
     * again.
     */
    private boolean wifiIsDisabled = false;

    /**
     * First stage, posted at 200 ms by Refresh or at 100 ms by the listener.
     */
    private Runnable mUpdatestopTask = new Runnable() {

        public void run() {
            // The view is looked up again on each run because rootView is re-inflated whenever
            // onCreateView runs.
            progt = (TextView) rootView.findViewById(R.id.textViewNet);
            progt.setText("Refreshing current " + getNetworkName()
                    + " connection...");
            mHandler.removeCallbacks(mUpdatestopTask);
        }

    };

    /**
     * Third stage (7000 ms in Refresh, 4000 ms in the listener); it writes the same text as the
     * first two stages.
     */
    private Runnable mUpdatefindingTask = new Runnable() {

        public void run() {
            progt = (TextView) rootView.findViewById(R.id.textViewNet);
            progt.setText("Refreshing current " + getNetworkName()
                    + " connection...");
            mHandler.removeCallbacks(mUpdatefindingTask);
        }

    };

    /**
     * Second stage (3000 ms in Refresh, 2000 ms in the listener).
     */
    private Runnable mUpdategettingTask = new Runnable() {

        public void run() {
            progt = (TextView) rootView.findViewById(R.id.textViewNet);
            progt.setText("Refreshing current " + getNetworkName()
                    + " connection...");
            mHandler.removeCallbacks(mUpdategettingTask);
        }

    };

    /**
     * Last stage (12000 ms in Refresh, 5000 ms in the listener); the listener compares the status
     * text with this exact string to decide where to resume.
     */
    private Runnable mUpdatesettingTask = new Runnable() {

        public void run() {
            progt = (TextView) rootView.findViewById(R.id.textViewNet);
            progt.setText(getNetworkName() + " connected.");
            mHandler.removeCallbacks(mUpdatesettingTask);
        }

    };

    /**
     * Cache for getNetworkName; an empty or one-character value triggers a fresh lookup.
     */
    String networkName = "";

    /**
     * Success message queued by the signal listener; the listener has already cleared the other
     * tasks and unregistered itself, so this task only stops the animation and shows the text.
     */
    private Runnable mUpdatelatTask = new Runnable() {

        public void run() {
            stopanim();
            progt = (TextView) rootView.findViewById(R.id.textViewNet);
            progt.setText("Signal reset successful for " + getNetworkName()
                    + ", Wait 1 minute for stable signal.");
            mHandler.removeCallbacks(mUpdatelatTask);
        }

    };

    /**
     * End of a run below ECLAIR_MR1, where no signal listener is registered; it fires at a fixed
     * 15 seconds and clears every pending stage itself.
     */
    private Runnable mUpdatelastTask = new Runnable() {

        public void run() {
            stopanim();
            progt = (TextView) rootView.findViewById(R.id.textViewNet);
            progt.setText("Signal reset successful for " + getNetworkName()
                    + ", Wait 1 minute for stable signal.");
            mHandler.removeCallbacks(mUpdatelastTask);
            removeallcallbacks();
            mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
        }

    };

    /**
     * Fallback posted 60 seconds into a run on ECLAIR_MR1 and above, for when no qualifying signal
     * reading has arrived.
     */
    private Runnable mUpdatelastfailedTask = new Runnable() {

        public void run() {
            stopanim();
            progt = (TextView) rootView.findViewById(R.id.textViewNet);
            String tmp = "Signal reset successful for " + getNetworkName()
                    + ", Wait 1 minute for stable signal.";
            // When the listener's success text is already shown, the text is left as is; otherwise
            // the pending success task is dropped and the listener is unregistered.
            if (!progt.getText().equals(tmp)) {
                mHandler.removeCallbacks(mUpdatelatTask);
                mTelManager.listen(mSignalListener,
                        PhoneStateListener.LISTEN_NONE);
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                // Below API 17 the run ends with the no-better-signal text; from 17 up it shows a
                // success text that names no operator.
                if (currentapiVersion < 17) {
                    progt.setText("Cannot find a better signal, Try after some time.");
                } else {
                    progt.setText("Signal reset successful, Wait 1 minute for stable signal.");
                }
            }
            mHandler.removeCallbacks(mUpdatelastfailedTask);
            removeallcallbacks();
        }

    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public Network() {
    }

    private String mContent = "???";

    /**
     * The content argument is not read; mContent always gets the fixed label.
     */
    public static Network newInstance(String content) {
        Network fragment = new Network();

        fragment.mContent = "SigCare";

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the value onSaveInstanceState wrote under the same key.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey("TestFragment:Content")) {
            mContent = savedInstanceState.getString("TestFragment:Content");
        }
    }

    /**
     * Static, so the last inflated layout is shared by every instance, and all runnables and the
     * listener read views through it.
     */
    private static View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstancestate) {
        rootView = inflater.inflate(R.layout.main, container, false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("TestFragment:Content", mContent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps mHandler, the listener and any pending runnables across
        // activity recreation, while onCreateView inflates a fresh layout.
        setRetainInstance(true);

        act = getActivity();
        // The application context outlives the activity, so system services and preferences
        // obtained from it stay valid after recreation.
        cont = getActivity().getApplicationContext();
        prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        animView = (ImageView) rootView.findViewById(R.id.imageViewNet);

        animView.setBackgroundResource(R.drawable.network_animation_list);
        // The drawable is read back after setting the resource, so frameAnimation refers to the
        // animation list now on screen.
        frameAnimation = (AnimationDrawable) animView.getBackground();
        progt = (TextView) rootView.findViewById(R.id.textViewNet);
        m_tech = Utils.getPhoneType(cont);
        // Counts every onActivityCreated call, including after recreation, and commits at once;
        // only the first ever call (value 1) shows the info dialog.
        m_numused = prefs.getInt(NUM_USED, 0);
        m_numused++;
        prefs.edit().putInt(NUM_USED, m_numused).commit();
        // The listener is created once, so the same object can later be unregistered with
        // LISTEN_NONE.
        if (mSignalListener == null) mSignalListener = new AndroidPhoneStateListener();
        mTelManager = (TelephonyManager) cont
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Button btn1 = (Button) rootView.findViewById(R.id.buttonnetboost);
            btn1.setEnabled(true);
        } catch (Exception e) {

        }
        constructnetworkstr();
        // The negative button opens the privacy page in a browser, and a failure to start it is
        // swallowed.
        if (m_numused == 1) {
            new AlertDialog.Builder(act)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.info)
                    .setPositiveButton("Ok", null)
                    .setNegativeButton(R.string.privacy,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    try {
                                        Intent browserIntent = new Intent(
                                                "android.intent.action.VIEW",
                                                Uri.parse("https://app.example/privacy.html"));
                                        startActivity(browserIntent);
                                    } catch (Exception e) {
                                    }
                                }
                            }).show();
        }
    }

    @Override
    public void onResume() {
        try {
            // Rebinds frameAnimation to the newly set drawable so later start and stop calls act
            // on the one on screen.
            animView.setBackgroundResource(R.drawable.network_animation_list);
            frameAnimation = (AnimationDrawable) animView.getBackground();
        } catch (Exception e) {
        }
        super.onResume();
    }

    // handling animation
    private void StartAnimation() {
        // Drops any stop queued by an earlier run so it cannot halt this new animation.
        mHandler.removeCallbacks(mstop);
        animView.setBackgroundResource(R.drawable.network_animation_list);
        frameAnimation = (AnimationDrawable) animView.getBackground();
        frameAnimation.start();
    }

    /**
     * Cancels the 60-second fallback and stops the animation 4 seconds later through mstop.
     */
    private void StopAnimation() {
        mHandler.removeCallbacks(mUpdatelastfailedTask);
        mHandler.postDelayed(mstop, 4000);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final Button btn1 = (Button) rootView
                    .findViewById(R.id.buttonnetboost);
            // Disables the button before Refresh so a second tap cannot start a parallel run while
            // tasks are pending.
            btn1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btn1.setEnabled(false);
                    Refresh();
                }
            });
        } catch (Exception e) {
            Toast.makeText(act.getBaseContext(), "failed", Toast.LENGTH_LONG)
                    .show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static NotificationManager getMyNotificationManager() {
        return myNotificationManager;
    }

    public void setMyNotificationManager(
            NotificationManager myNotificationManager) {
        Network.myNotificationManager = myNotificationManager;
    }

    // main logic
    @TargetApi(7)
    public void Refresh() {

        load_animations();

        toggleAero(1);
        ConnectivityManager conMgr = (ConnectivityManager) cont
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The Wi-Fi NetworkInfo is null-checked before its state is read, and Wi-Fi is turned off
        // only while it is connected or connecting.
        if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
                || conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState() == NetworkInfo.State.CONNECTING)) {
            WifiManager wifiManager = (WifiManager) cont
                    .getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
            wifiIsDisabled = true;
        }
        mHandler.postDelayed(mTogOff, 8000);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // The signal-strength callback exists from ECLAIR_MR1 (API 7); older devices get no
        // listener and rely on the fixed 15-second ending below.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {

            mTelManager.listen(mSignalListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        // The loop index only picks the stage; each task is removed before posting so a repeated
        // Refresh does not queue duplicates.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                mHandler.removeCallbacks(mUpdatestopTask);
                mHandler.postDelayed(mUpdatestopTask, 200);
            }

            else if (i == 1) {
                mHandler.removeCallbacks(mUpdategettingTask);
                mHandler.postDelayed(mUpdategettingTask, 3000);
            } else if (i == 2) {

                mHandler.removeCallbacks(mUpdatefindingTask);
                mHandler.postDelayed(mUpdatefindingTask, 7000);
            } else if (i == 3) {

                mHandler.removeCallbacks(mUpdatesettingTask);
                mHandler.postDelayed(mUpdatesettingTask, 12000);

            }
        }
        if (currentapiVersion < android.os.Build.VERSION_CODES.ECLAIR_MR1)
            mHandler.postDelayed(mUpdatelastTask, 15000);
        else {
            mHandler.postDelayed(mUpdatelastfailedTask, 60000);
        }

    }

    /**
     * Returns the cached operator name once it is longer than one character; otherwise it queries
     * TelephonyManager on each call.
     */
    String getNetworkName() {
        if (networkName.length() > 1)
            return networkName;
        TelephonyManager manager = (TelephonyManager) cont
                .getSystemService(Context.TELEPHONY_SERVICE);
        networkName = manager.getNetworkOperatorName();
        return networkName;
    }

    /**
     * Disables the button and starts the animation; the view lookup is guarded so a missing button
     * does not stop the animation.
     */
    void load_animations() {

        try {
            Button btn1 = (Button) rootView.findViewById(R.id.buttonnetboost);
            btn1.setEnabled(false);
        } catch (Exception e) {
        }
        StartAnimation();

    }

    /**
     * Re-enables the button and schedules the animation stop 4 seconds out.
     */
    void stopanim() {
        try {
            Button btn1 = (Button) rootView.findViewById(R.id.buttonnetboost);
            btn1.setEnabled(true);
        } catch (Exception e) {
        }
        StopAnimation();
    }

    /**
     * Cancels the seven status and result tasks but not mTogOff or mstop, so the radio and Wi-Fi
     * restore and the animation stop still run.
     */
    void removeallcallbacks() {
        try {
            mHandler.removeCallbacks(mUpdatestopTask);
        } catch (Exception e) {
        }
        try {

            mHandler.removeCallbacks(mUpdategettingTask);
        } catch (Exception e) {
        }

        try {
            mHandler.removeCallbacks(mUpdatefindingTask);
        } catch (Exception e) {
        }

        try {
            mHandler.removeCallbacks(mUpdatesettingTask);

        } catch (Exception e) {
        }
        try {
            mHandler.removeCallbacks(mUpdatelastfailedTask);
        } catch (Exception e) {
        }
        try {
            mHandler.removeCallbacks(mUpdatelatTask);
        } catch (Exception e) {
        }
        try {
            mHandler.removeCallbacks(mUpdatelastTask);
        } catch (Exception e) {
        }

    }

    /**
     * Yields for example "N/W Type: MOBILE (LTE)", or only the type name when the subtype is
     * empty; with no active connected network it returns an empty string, which hides the label.
     */
    private String getDataType() {
        ConnectivityManager cm = (ConnectivityManager) cont
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        String st = "";

        if (network != null && network.isAvailable()
                && network.isConnectedOrConnecting()) {
            if (network.getSubtypeName().length() > 0) {
                st = "N/W Type: " + network.getTypeName() + " ("
                        + network.getSubtypeName() + ")";
            } else {
                st = "N/W Type: " + network.getTypeName();
            }

        }
        return st;
    }

    /**
     * getIdentifier returns 0 when no such string resource exists and this method returns -1 on an
     * exception, so callers treat only a positive value as found.
     */
    private int getStringResourceByName(String aString) {
        int i = -1;
        try {
            String packageName = cont.getPackageName();
            i = cont.getResources()
                    .getIdentifier(aString, "string", packageName);
        } catch (Exception e) {
        }
        return i;
    }

    // toggle airplane mode
    private void toggleAero(int tog) {
        // tog 1 passes true and any other value passes false.
        Utils.setRadioGingerplus(cont, tog == 1);
    }

    @SuppressLint("DefaultLocale")
    private void constructnetworkstr() {
        String op = "";
        String isocountry = "";

        try {

            TelephonyManager telephonyManager = ((TelephonyManager) cont
                    .getSystemService(Context.TELEPHONY_SERVICE));
            String carrier = telephonyManager.getNetworkOperatorName();
            String countryiso = telephonyManager.getNetworkCountryIso();

            // An empty or null operator name leaves the previous label text in place.
            if (carrier != null && !carrier.equals("")) {
                op = carrier;
                TextView opTv = (TextView) rootView
                        .findViewById(R.id.textViewoperator);
                opTv.setText("Operator: "
                        + op.toUpperCase(cont.getResources().getConfiguration().locale));

            }

            if (countryiso != null && !countryiso.equals("")) {
                isocountry = countryiso;
                TextView countTv = (TextView) rootView
                        .findViewById(R.id.textViewcountry);
                try {
                    // The upper-cased ISO code, such as "US", is used as a string resource name;
                    // when found the label reads "Country: " plus that resource, else the bare
                    // code without a prefix.
                    int id = getStringResourceByName(isocountry.toUpperCase());
                    if (id > 0)
                        countTv.setText("Country: "
                                + getResources().getString(id));
                    else
                        countTv.setText(isocountry.toUpperCase());

                } catch (Exception e) {
                    try {
                        countTv.setText(isocountry.toUpperCase());
                    } catch (Exception e1) {
                        countTv.setText(isocountry);
                    }
                }
            }
            TextView tecTv = (TextView) rootView
                    .findViewById(R.id.textViewtech);
            // The technology label is set only for a value of two or more characters.
            if (m_tech != null && m_tech.length() > 1) {
                tecTv.setText("Technology: " + m_tech);
            }
            String dt = getDataType();
            TextView tyTv = (TextView) rootView
                    .findViewById(R.id.textViewDataType);
            // An empty data-type string hides the label with GONE, so it takes no layout space.
            if (dt != null && dt.length() > 1) {

                tyTv.setText(dt);
            } else
                tyTv.setVisibility(View.GONE);

        } catch (Exception e) {
            Toast.makeText(act.getBaseContext(), "failed process",
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Reads the global airplane-mode setting as an integer; 1 means on, and a missing setting
     * gives false.
     */
    public static boolean getAirplaneMode(Context context) {
        try {
            return (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON) == 1);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * Non-static inner class, so it reaches the fragment's handler, views, preferences and
     * telephony manager directly.
     */
    public class AndroidPhoneStateListener extends PhoneStateListener {
        public int signalStrengthValue;

        /* Get the Signal strength from the provider, each time there is an update */
        @SuppressLint("NewApi")
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            try {
                // The labels are refreshed on every update, before the strength is judged.
                constructnetworkstr();
            } catch (Exception e) {
            }
            super.onSignalStrengthsChanged(signalStrength);

            TextView techTv = (TextView) rootView
                    .findViewById(R.id.textViewtech);
            prefs = cont.getSharedPreferences(
                    prefName, Context.MODE_PRIVATE);
            if (signalStrength.isGsm()) {
                techTv.setText("Technology: " + m_tech);

                // GSM strength is in ASU, 0 to 31, with 99 for unknown; for example 12 passes both
                // checks, while 3 and 99 are ignored.
                signalStrengthValue = signalStrength.getGsmSignalStrength();
                if (signalStrengthValue >= 5) {
                    int value = signalStrengthValue;
                    try {
                        // 99 means the strength is unknown
                        if (value != 99) {
                            // Cancels the slower stages queued by Refresh before rescheduling what
                            // is left on the shorter delays.
                            removeallcallbacks();
                            progt = (TextView) rootView
                                    .findViewById(R.id.textViewNet);
                            String tmp = getNetworkName()
                                    + " connected.";
                            // Resume point from the text on screen: "connected." gives 4 (no
                            // stages left), the refreshing text gives 3 (only the last stage, at
                            // 5000 ms), anything else gives 0 (all four stages).
                            int start = 0;
                            if (progt.getText().equals(tmp))
                                start = 4;
                            else if (progt
                                    .getText()
                                    .equals("Refreshing current " + getNetworkName()
                                            + " connection..."))
                                start = 3;

                            else if (progt
                                    .getText()
                                    .equals("Refreshing current " + getNetworkName()
                                            + " connection..."))

                                start = 2;

                            for (int i = start; i < 4; i++) {
                                if (i == 0) {
                                    mHandler.removeCallbacks(mUpdatestopTask);
                                    mHandler.postDelayed(mUpdatestopTask,
                                            100);

                                }

                                else if (i == 1) {

                                    mHandler.removeCallbacks(mUpdategettingTask);
                                    mHandler.postDelayed(mUpdategettingTask,
                                            2000);
                                } else if (i == 2) {
                                    mHandler.removeCallbacks(mUpdatefindingTask);
                                    mHandler.postDelayed(mUpdatefindingTask,
                                            4000);
                                }
                                else if (i == 3) {
                                    mHandler.removeCallbacks(mUpdatesettingTask);
                                    mHandler.postDelayed(mUpdatesettingTask,
                                            5000);

                                }
                            }
                            // While a stage is still to show, the success message comes after 15
                            // seconds, after the last stage; when the connected text is already up,
                            // it comes after 2.
                            if (start < 4) {
                                mHandler.removeCallbacks(mUpdatelatTask);
                                mHandler.postDelayed(mUpdatelatTask, 15000);
                            } else {
                                mHandler.removeCallbacks(mUpdatelatTask);
                                mHandler.postDelayed(mUpdatelatTask, 2000);
                            }

                            // Unregistering means only the first qualifying reading of a run
                            // reschedules anything.
                            mTelManager
                                    .listen(mSignalListener,
                                            PhoneStateListener.LISTEN_NONE);
                        }
                    } catch (Exception e) {

                    }

                }
            } else {
                techTv.setText("Technology: " + m_tech);
                // getCdmaEcio is in tenths of a dB, so -130 is -13.0 dB; for example -100 dBm with
                // -120 passes through the Ec/Io test alone.
                int cdma = signalStrength.getCdmaDbm();
                int ecio = signalStrength.getCdmaEcio();
                if (cdma >= -95 || ecio >= -130) {
                    try {

                        removeallcallbacks();
                        progt = (TextView) rootView
                                .findViewById(R.id.textViewNet);
                        String tmp = getNetworkName() + " connected.";
                        int start = 0;
                        if (progt.getText().equals(tmp))
                            start = 4;
                        else if (progt
                                .getText()
                                .equals("Refreshing current " + getNetworkName()
                                        + " connection..."))
                            start = 3;

                        else if (progt
                                .getText()
                                .equals("Refreshing current " + getNetworkName()
                                        + " connection..."))

                            start = 2;

                        for (int i = start; i < 4; i++) {
                            if (i == 0) {
                                mHandler.removeCallbacks(mUpdatestopTask);
                                mHandler.postDelayed(mUpdatestopTask, 100);

                            }

                            else if (i == 1) {

                                mHandler.removeCallbacks(mUpdategettingTask);
                                mHandler.postDelayed(mUpdategettingTask,
                                        2000);
                            } else if (i == 2) {
                                mHandler.removeCallbacks(mUpdatefindingTask);
                                mHandler.postDelayed(mUpdatefindingTask,
                                        4000);
                            }
                            else if (i == 3) {
                                mHandler.removeCallbacks(mUpdatesettingTask);
                                mHandler.postDelayed(mUpdatesettingTask,
                                        5000);

                            }
                        }
                        // Same rule as the GSM branch: 15 seconds while stages remain, 2 seconds
                        // when the connected text is already up.
                        if (start < 4) {
                            mHandler.removeCallbacks(mUpdatelatTask);
                            mHandler.postDelayed(mUpdatelatTask, 15000);
                        } else {
                            mHandler.removeCallbacks(mUpdatelatTask);
                            mHandler.postDelayed(mUpdatelatTask, 2000);
                        }

                        mTelManager
                                .listen(mSignalListener,
                                        PhoneStateListener.LISTEN_NONE);

                    } catch (Exception e) {

                    }
                }

            }
        }

    }

}
