/*
 * Shows saved signal history and a live signal graph in a tab. Saved samples are read from shared
 * preferences into a static list, sorted by date and drawn as four scrolling graphs (bars, power,
 * Wi-Fi speed and data type) once at least four samples exist. A phone state listener writes the
 * latest signal reading into a shared field, and a handler runnable appends that value to the live
 * series once a second. Lifecycle callbacks register and repost these, and onStop halts both and
 * clears the live series.
 */
package elsadex.trial_sc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.jjoe64.graphview.ValueDependentColor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class GraphTab extends Fragment
{

    /**
     * Static, so the last inflated view is shared by every instance; each onCreateView call
     * replaces it.
     */
    private static View rootView;
    /**
     * Label written to the instance state bundle and read back in onCreate under the same key.
     */
    private String mContent = "???";
    /**
     * Application context taken in onActivityCreated; used for resources, preferences and the
     * telephony service.
     */
    Context cont = null;
    LinearLayout linAna;
    Button analysisBut;
    Handler mHandler = new Handler();
    /**
     * x of the newest live point. mLive increments it before each append, and it is set to 2 to
     * match the three seed points at x 1 to 3.
     */
    int seriesLiveSize = 0;
    /**
     * Latest reading written by the listener and read by mLive: an ASU value for GSM, getCdmaDbm
     * otherwise.
     */
    int livePoweVal = 0;
    GraphViewSeries.GraphViewSeriesStyle colorStyleDType, colorStyleBar;
    /**
     * Hosting activity, used to find the graph containers and the analysis controls by id.
     */
    private Activity act;
    GraphViewStyle gStyleDark;
    GraphViewSeries seriesLive;
    CustomLabelFormatter customLabFormat;

    // possible network types
    public static final String[] netTypes = { "WiFi", "   ", "GPRS", "EDGE",
            "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA",
            "HSPA", "iDEN", "EVDO B", "LTE", "eHRPD", "HSPA+", "   " };
    /**
     * Largely the reverse of netTypes, with some spellings differing; used as the data-type
     * graph's y labels.
     */
    public static final String[] netTypesRev = { "   ", "HSPA+", "eHRPD", "LTE",
            "EVDO B", "iDEN", "HSPA", "HSUPA", "HSDPA", "1xRTT", "EVDO A",
            "EVDO 0", "CDMA", "UMTS", "EDGE", "GPRS", "   ", "WiFi" };
    private SharedPreferences prefs;
    PhoneStateListener mSignalListener;
    private TelephonyManager mTelManager;

    /**
     * Static sample list shared across instances. FillData clears and refills it, and the graphs
     * and the x label formatter all index into it.
     */
    private static List<SigInfo> mSigInfo = new ArrayList<SigInfo>();
    static final Comparator<Object> sDateComparator =

    new Comparator<Object>()
    {
        public int compare(Object ob1, Object ob2)
        {
            SigInfo insApp1 = (SigInfo) ob1;
            SigInfo insApp2 = (SigInfo) ob2;

            // Orders samples oldest first: with ob1.date 100 and ob2.date 200, diff is 100 and -1
            // puts ob1 before ob2.
            long diff = (insApp2.date - insApp1.date);

            if (diff == 0) return 0;
            else return (diff > 0) ? -1 : 1;
        }
    };

    /**
     * Builds the fragment with a fixed label in mContent.
     */
    public static GraphTab newInstance(String content)
    {
        GraphTab fragment = new GraphTab();
        fragment.mContent = "Graph Tab";

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // Restores the label only when a bundle exists and holds the key that onSaveInstanceState
        // writes.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey("TestFragment:Content"))
        {
            mContent = savedInstanceState.getString("TestFragment:Content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false so the container attaches the view itself.
        rootView = inflater.inflate(R.layout.graphtab, container, false);
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("TestFragment:Content", mContent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across activity recreation, so fields such as mHandler and
        // seriesLive persist.
        setRetainInstance(true);

        act = getActivity();
        cont = getActivity().getApplicationContext();

        // Same preference file that holds the saved samples, the analysis flag and the technology
        // setting.
        prefs = cont.getSharedPreferences("sigcare_pref", Context.MODE_PRIVATE);

        // Loads samples before showAna further down, which needs the list filled.
        FillData();

        // Shift 2 matches the history graphs' x layout, where sample k (from 0) sits at x k + 2.
        customLabFormat = getCustomLabelFormat(2);

        mSignalListener = new AndroidPhoneStateListener();
        mTelManager = (android.telephony.TelephonyManager) cont
                .getSystemService(Context.TELEPHONY_SERVICE);

        // One colour for all three colour arguments of the dark style.
        gStyleDark = new GraphViewStyle(
                cont.getResources().getColor(R.color.color_text_dark), cont
                        .getResources().getColor(R.color.color_text_dark),
                        cont.getResources().getColor(R.color.color_text_dark));
        // Both series styles return the same translucent colour whatever the value.
        colorStyleBar = new GraphViewSeries.GraphViewSeriesStyle();
        colorStyleBar.setValueDependentColor(new ValueDependentColor()
        {
            @Override
            public int get(GraphViewDataInterface data)
            {
                return Color.argb(120, 91, 193, 166);
            }
        });

        colorStyleDType = new GraphViewSeries.GraphViewSeriesStyle();
        colorStyleDType.setValueDependentColor(new ValueDependentColor()
        {
            @Override
            public int get(GraphViewDataInterface data)
            {
                return Color.argb(120, 91, 193, 166);
            }
        });

        livePoweVal = 0;
        // Seeds the live series with three zero points at x 1 to 3; its legend reads asu when the
        // saved technology is GSM (the default) and dB otherwise.
        seriesLive = new GraphViewSeries(getUnitForLive(prefs.getString(
                "techno", "GSM")),
                new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(91, 193,
                        166), 1), new GraphView.GraphViewData[] {
                        new GraphView.GraphViewData(1, livePoweVal),
                        new GraphView.GraphViewData(2, livePoweVal),
                        new GraphView.GraphViewData(3, livePoweVal) });
        // With the seed in place, the first tick of mLive appends at x 3.
        seriesLiveSize = 2;
        createGraphSigPowerLive();

        // Starts the once-a-second live update chain; onResume removes and reposts it.
        mHandler.postDelayed(mLive, 1000);

        analysisBut = (Button) act.findViewById(R.id.button_graphanalysis);
        linAna = (LinearLayout) act.findViewById(R.id.lin_graph_analysis_buts);

        analysisBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the analysis flag (default false) and commits it synchronously before the
                // logger service is started and the view refreshed.
                prefs.edit().putBoolean("sigcare_analysisonoff", !prefs.getBoolean("sigcare_analysisonoff", false)).commit();
                Utils.startServiceLogger(cont);
                showAna();
            }

        });

        // Applies the stored flag to the button and panel and draws the history graphs on first
        // display.
        showAna();

        // SIGNAL
        try
        {
            // Level
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            {
                mTelManager.listen(mSignalListener,
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }
        catch (Exception e)
        {
            // A registration failure is only printed; livePoweVal then stays 0 unless a later
            // registration succeeds.
            e.printStackTrace();
        }

    }

    private String getUnitForLive(String un)
    {
        // Any value other than exactly GSM gives dB.
        return un.equals("GSM") ? "asu" : "dB";
    }

    /**
     * Flag on shows the on button and hides the analysis panel; flag off shows the panel. The
     * history graphs are rebuilt only when the list holds at least four samples, otherwise a toast
     * reports too little data. The list is not reloaded here, so a click redraws the samples
     * FillData read earlier.
     */
    private void showAna()
    {
        if (prefs.getBoolean("sigcare_analysisonoff", false))
        {
            analysisBut.setBackgroundResource(R.drawable.btt_on);
            linAna.setVisibility(View.GONE);
        }
        else
        {
            analysisBut.setBackgroundResource(R.drawable.btt_off);
            linAna.setVisibility(View.VISIBLE);
        }

        if (mSigInfo.size() >= 4)
        {
            createGraphSigBar();
            createGraphSigPower();
            createGraphWifi();
            createGraphData();

        }
        else
        {
            Toast toast = Toast.makeText(cont, R.string.not_enough_data,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void createGraphSigBar()
    {
        // A direct call with an empty list does nothing.
        if (!mSigInfo.isEmpty())
        {

            // One extra slot: data[0] is a zero anchor at x 1, and sample k (from 0) goes to x k +
            // 2.
            GraphView.GraphViewData[] data = new GraphView.GraphViewData[mSigInfo.size() + 1];

            data[0] = new GraphView.GraphViewData(1, 0);

            for (int i = 1; i <= mSigInfo.size(); i++)
            {
                // '---' marks a missing reading and plots as 0; other values are parsed and scaled
                // by 1.4, so 3 bars plots at 4.2 on the 0 to 7 axis.
                if (!(mSigInfo.get(i - 1).bars.equals("---")))
                    data[i] = new GraphView.GraphViewData(i + 1,
                            Double.parseDouble(mSigInfo.get(i - 1).bars)
                                    * 1.4);
                else
                    data[i] = new GraphView.GraphViewData(i + 1, 0);
            }

            GraphViewSeries exampleSeries = new GraphViewSeries(cont
                    .getResources().getString(R.string.graphbar), colorStyleBar,
                    data);

            GraphView graphView = new BarGraphView(cont, cont.getResources().getString(
                            R.string.graphbar));
            String[] bars = { "", "4 bars", "3 bars", "2 bars", "1 bar",
                    "0 bar" };
            graphView.addSeries(exampleSeries);
            graphView
                    .getGraphViewStyle()
                    .setTextSize(
                            getResources().getDimension(
                                    R.dimen.text_size_ac_button));
            // With fewer than 6 samples the whole range from x 0 to the last point is shown.
            // Otherwise the window is 4 wide and ends at the last point, x = size + 1. With 10
            // samples that is x 7 to 11.
            if ((mSigInfo.size() - 6) < 0)
                graphView.setViewPort(0, mSigInfo.size() + 1);
            else
                graphView.setViewPort(mSigInfo.size() - 3, 4);
            graphView.setScrollable(true);
            graphView.setScalable(true);
            graphView.setCustomLabelFormatter(customLabFormat);
            graphView.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);

            graphView.setManualYAxis(true);
            // Max is bars.length + 1 = 7 and min is 0, with one label per entry of bars.
            graphView.setManualYAxisBounds(bars.length + 1, 0);
            graphView.getGraphViewStyle().setNumVerticalLabels(bars.length);
            graphView.getGraphViewStyle().setVerticalLabelsWidth(40);
            graphView.setVerticalLabels(bars);
            graphView.setScrollbarFadingEnabled(false);
            LinearLayout layout = (LinearLayout) act
                    .findViewById(R.id.graphtime_bar);
            graphView.setGraphViewStyle(gStyleDark);
            // Clearing first leaves one graph in the container however often showAna runs.
            layout.removeAllViews();
            layout.addView(graphView);
        }
    }

    public void createGraphSigPower()
    {
        if (!mSigInfo.isEmpty())
        {

            GraphView.GraphViewData[] data = new GraphView.GraphViewData[mSigInfo.size() + 1];

            // Fallback legend, kept when every sample is '---'.
            String leg = cont.getResources().getString(R.string.graphpower);
            data[0] = new GraphView.GraphViewData(1, 0);

            for (int i = 1; i <= mSigInfo.size(); i++)
            {
                if (!(mSigInfo.get(i - 1).power.equals("---")))
                {
                    data[i] = new GraphView.GraphViewData(i + 1,
                            Double.parseDouble(mSigInfo.get(i - 1).power));
                    // The legend takes the unit of the last sample that has a reading, so only the
                    // latest unit is shown.
                    leg = mSigInfo.get(i - 1).powerUnit;
                }
                else
                    data[i] = new GraphView.GraphViewData(i + 1, 0);
            }

            GraphViewSeries exampleSeries = new GraphViewSeries(
                    leg,
                    new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(91, 193, 166), 5), data);

            // Larger data points than the live graph (radius 10 against 3) with the same
            // translucent fill.
            GraphView graphView = new LineGraphView(cont, cont.getResources()
                    .getString(R.string.graphpower));

            ((LineGraphView) graphView).setDrawDataPoints(true);

            ((LineGraphView) graphView).setDataPointsRadius(10);
            ((LineGraphView) graphView).setDrawBackground(true);
            ((LineGraphView) graphView).setBackgroundColor(Color.argb(120, 91,
                    193, 166));
            graphView.addSeries(exampleSeries); // data

            graphView.setLegendAlign(GraphView.LegendAlign.MIDDLE);
            graphView.getGraphViewStyle().setLegendSpacing(80);
            graphView.getGraphViewStyle().setLegendBorder(2);
            graphView.setShowLegend(true);
            graphView
                    .getGraphViewStyle()
                    .setTextSize(
                            getResources().getDimension(
                                    R.dimen.text_size_ac_button));
            // Same window rule as the bar graph: full range below six samples, else the last four
            // x units.
            if ((mSigInfo.size() - 6) < 0)
                graphView.setViewPort(0, mSigInfo.size() + 1);
            else
                graphView.setViewPort(mSigInfo.size() - 3, 4);
            graphView.getGraphViewStyle().setNumVerticalLabels(10);
            graphView.setScrollable(true);
            graphView.setCustomLabelFormatter(customLabFormat);
            graphView.setScalable(true);
            LinearLayout layout = (LinearLayout) act
                    .findViewById(R.id.graphtime_power);
            graphView.setGraphViewStyle(gStyleDark);
            layout.removeAllViews();
            layout.addView(graphView);
        }

    }

    /**
     * Called once from onActivityCreated around the shared seriesLive, which mLive keeps
     * extending. Unlike the history graphs it adds its view without clearing the container, so
     * each call adds one more graph.
     */
    public void createGraphSigPowerLive()
    {

        GraphView graphView = new LineGraphView(cont, cont.getResources()
                .getString(R.string.graphpowerlive));

        ((LineGraphView) graphView).setDrawDataPoints(true);

        ((LineGraphView) graphView).setDataPointsRadius(3);
        ((LineGraphView) graphView).setDrawBackground(true);
        ((LineGraphView) graphView).setBackgroundColor(Color.argb(120, 91, 193,
                166));
        graphView.addSeries(seriesLive); // data

        // Shows x 0 to 48, matching the 49-point cap that mLive keeps on the series.
        graphView.setViewPort(0, 48);
        graphView.setScrollable(true);
        graphView.setShowLegend(true);
        graphView.setLegendAlign(GraphView.LegendAlign.MIDDLE);
        graphView.getGraphViewStyle().setLegendSpacing(80);
        graphView.getGraphViewStyle()
                .setTextSize(
                        getResources().getDimension(R.dimen.text_size_ac_button));
        graphView.getGraphViewStyle().setNumVerticalLabels(10);
        LinearLayout layout = (LinearLayout) act.findViewById(R.id.graphtime_power_live);
        graphView.setGraphViewStyle(gStyleDark);
        layout.addView(graphView);

    }

    public void createGraphData()
    {
        if (!mSigInfo.isEmpty())
        {

            // Same x layout as the other history graphs: zero anchor at x 1, sample k at x k + 2.
            GraphView.GraphViewData[] data = new GraphView.GraphViewData[mSigInfo.size() + 1];

            data[0] = new GraphView.GraphViewData(1, 0);

            LinearLayout layout = (LinearLayout) act.findViewById(R.id.graph_data);
            for (int i = 1; i <= mSigInfo.size(); i++)
            {
                if (!(mSigInfo.get(i - 1).dataType.equals("---")))
                {
                    // Values from 1000 plot as (value / 1000 + 1) * 1.118, using integer
                    // division. For example, 3000 gives 4 * 1.118 = 4.47. A value of exactly 1
                    // plots as 1.118, and every other value plots at 0. The y axis runs from 0 to
                    // 19 (18 labels plus one).
                    if (mSigInfo.get(i - 1).dataTypeInt >= 1000)
                    {
                        int j = (mSigInfo.get(i - 1).dataTypeInt / 1000) + 1;
                        data[i] = new GraphView.GraphViewData(i + 1, (double) (j) * 1.118);
                    }
                    else if (mSigInfo.get(i - 1).dataTypeInt == 1)
                    {
                        data[i] = new GraphView.GraphViewData(i + 1, (double) mSigInfo
                                .get(i - 1).dataTypeInt * 1.118);
                    }
                    else
                        data[i] = new GraphView.GraphViewData(i + 1, 0);
                }
                else
                {
                    data[i] = new GraphView.GraphViewData(i + 1, 0);
                }

            }

            GraphViewSeries exampleSeries = new GraphViewSeries(cont
                    .getResources().getString(R.string.graphbar),
                    colorStyleDType, data);

            GraphView graphView = new BarGraphView(cont, cont.getResources().getString(R.string.graphdata));

            graphView.addSeries(exampleSeries); // data

            graphView.setCustomLabelFormatter(customLabFormat);
            // Network names replace numeric y labels.
            graphView.setVerticalLabels(netTypesRev);
            graphView
                    .getGraphViewStyle()
                    .setTextSize(
                            getResources().getDimension(
                                    R.dimen.text_size_ac_button));
            if ((mSigInfo.size() - 6) < 0)
                graphView.setViewPort(0, mSigInfo.size() + 1);
            else
                graphView.setViewPort(mSigInfo.size() - 3, 4);
            graphView.setScrollable(true);
            graphView.setScalable(true);
            graphView.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);
            graphView.setManualYAxis(true);
            graphView.setManualYAxisBounds(netTypesRev.length + 1, 0);
            graphView.getGraphViewStyle().setNumVerticalLabels(
                    netTypesRev.length);
            graphView.getGraphViewStyle().setVerticalLabelsWidth(40);
            // Limits the x axis to four time labels.
            graphView.getGraphViewStyle().setNumHorizontalLabels(4);
            graphView.setGraphViewStyle(gStyleDark);
            layout.removeAllViews();
            layout.addView(graphView);
        }

    }

    /**
     * Maps an x value to the time of sample (int)(x - shift): with shift 2, x 3.7 gives index 1
     * and its time. Values at or below shift get an empty label, while y values and x past the end
     * of the list get null.
     */
    private CustomLabelFormatter getCustomLabelFormat(int shift)
    {
        final int thatShift = shift;
        return new CustomLabelFormatter()
        {
            @Override
            public String formatLabel(double value, boolean isValueX)
            {
                if (isValueX)
                {
                    if (value > thatShift)
                    {
                        if (((int) (value - thatShift)) < mSigInfo.size())
                            return mSigInfo.get(((int) (value - thatShift))).time;
                    }
                    else
                    {
                        return "";
                    }
                }
                return null;
            }
        };
    }

    public void createGraphWifi()
    {
        if (!mSigInfo.isEmpty())
        {

            GraphView.GraphViewData[] data = new GraphView.GraphViewData[mSigInfo.size() + 1];

            String leg = cont.getResources().getString(R.string.graphwifi);
            data[0] = new GraphView.GraphViewData(1, 0);

            GraphView graphView = new LineGraphView(cont, cont.getResources()
                    .getString(R.string.graphwifi));

            ((LineGraphView) graphView).setDrawDataPoints(true);

            ((LineGraphView) graphView).setDataPointsRadius(10);
            ((LineGraphView) graphView).setDrawBackground(true);
            ((LineGraphView) graphView).setBackgroundColor(Color.argb(120, 91,
                    193, 166));

            for (int i = 1; i <= mSigInfo.size(); i++)
            {
                if (!(mSigInfo.get(i - 1).wifiSpeed.equals("---")))
                {
                    // Expects a number and a unit separated by a space; the number is plotted and
                    // the unit becomes the legend, the last reading winning.
                    String ar[] = mSigInfo.get(i - 1).wifiSpeed.split(" ");
                    data[i] = new GraphView.GraphViewData(i + 1, Double.parseDouble(ar[0]));
                    leg = ar[1];
                }

                else
                    data[i] = new GraphView.GraphViewData(i + 1, 0);
            }

            GraphViewSeries exampleSeries = new GraphViewSeries(leg,
                    new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(91, 193, 166), 5), data);
            // The series is added after the loop because its legend depends on the last reading.
            graphView.addSeries(exampleSeries);

            graphView.getGraphViewStyle()
                    .setTextSize(
                            getResources().getDimension(
                                    R.dimen.text_size_ac_button));

            if ((mSigInfo.size() - 6) < 0)
                graphView.setViewPort(0, mSigInfo.size() + 1);
            else
                graphView.setViewPort(mSigInfo.size() - 3, 4);
            graphView.setScrollable(true);
            graphView.setScalable(true);
            graphView.setShowLegend(true);
            graphView.setCustomLabelFormatter(customLabFormat);
            graphView.getGraphViewStyle().setLegendSpacing(80);
            graphView.getGraphViewStyle().setVerticalLabelsWidth(40);

            graphView.setLegendAlign(GraphView.LegendAlign.MIDDLE);
            graphView.setGraphViewStyle(gStyleDark);
            graphView.getGraphViewStyle().setNumVerticalLabels(10);
            LinearLayout layout = (LinearLayout) act.findViewById(R.id.graph_wifi);
            layout.removeAllViews();
            layout.addView(graphView);
        }

    }

    /**
     * Rebuilds mSigInfo from the saved string, whose entries are separated by '@@@'. Pieces of
     * three characters or fewer are skipped and the rest are parsed by SigInfo. The list is then
     * sorted oldest first; a sort exception is ignored. Returns true on every path that finishes.
     */
    public boolean FillData()
    {
        String info[] = prefs.getString("sigcare_siginfosaved", "").split("@@@");
        if (!mSigInfo.isEmpty())
            mSigInfo.clear();

        for (int i = 0; i < info.length; i++)
        {
            if (info[i].length() > 3)
            {
                SigInfo si = new SigInfo(info[i]);
                mSigInfo.add(si);
            }
        }

        if (!mSigInfo.isEmpty())
            try

            {
                Collections.sort(mSigInfo, sDateComparator);
            }
            catch (Exception e)

            {
            }

        return true;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // avoid a second update chain when one is already scheduled
        mHandler.removeCallbacks(mLive);
        mHandler.postDelayed(mLive, 1000);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers the listener again after onStop removed it.
        mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    /**
     * Turns each signal strength update into livePoweVal; the graph reads that value later through
     * mLive.
     */
    public class AndroidPhoneStateListener extends PhoneStateListener
    {
        public int signalStrengthDbm = INVALID;
        public int signalStrengthAsuLevel = INVALID;
        /**
         * Integer.MAX_VALUE, marking a reading that could not be obtained.
         */
        public static final int INVALID = 0x7FFFFFFF;

        /**
         * Looks up a no-argument method of SignalStrength by name and invokes it on ss. Any
         * failure, such as a missing method or a result that is not an Integer, yields INVALID.
         */
        private int getSignalStrengthByName(SignalStrength ss,
                String methodName)
        {
            int rc = INVALID;
            try
            {
                Class cSS = Class.forName(SignalStrength.class.getName());
                Method m = cSS.getDeclaredMethod(methodName);
                Object retObj = m.invoke(ss);
                rc = (Integer) retObj;
            }
            catch (Exception ex)
            {
                rc = INVALID;
            }
            return rc;
        }

        @SuppressLint("NewApi")
        @Override
        public void onSignalStrengthsChanged(
                android.telephony.SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);
            prefs = cont.getSharedPreferences("sigcare_pref",
                    Context.MODE_PRIVATE);
            // GSM readings give ASU values; non-GSM readings store getCdmaDbm instead.
            if (signalStrength.isGsm())
            {

                int iconLevel;

                // ASU 99 or at most 2 counts as level 0; otherwise 12 and up is 4, 8 to 11 is 3, 5
                // to 7 is 2 and 3 to 4 is 1. For example, 10 gives level 3.
                if (signalStrength.getGsmSignalStrength() > 2
                        && signalStrength.getGsmSignalStrength() != 99)
                {
                    if (signalStrength.getGsmSignalStrength() >= 12)
                    {
                        iconLevel = 4;
                    }

                    else if (signalStrength.getGsmSignalStrength() >= 8)
                    {
                        iconLevel = 3;
                    }

                    else if (signalStrength.getGsmSignalStrength() >= 5)
                    {
                        iconLevel = 2;
                    }

                    else
                    {
                        iconLevel = 1;
                    }
                }

                else
                {
                    iconLevel = 0;
                }

                // The raw GSM value is the default, including 99.
                livePoweVal = signalStrength.getGsmSignalStrength();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    final int newLvl = signalStrength.getLevel();

                    // On Jelly Bean and later, when the platform level disagrees with the computed
                    // one, the ASU level fetched by reflection replaces the raw value if valid.
                    // For example, raw 10 gives level 3; if getLevel returns 2, the ASU level is
                    // used.
                    if (iconLevel != newLvl)
                    {
                        try
                        {
                            signalStrengthAsuLevel = getSignalStrengthByName(
                                    signalStrength, "getAsuLevel");
                            if (signalStrengthAsuLevel != INVALID)
                                livePoweVal = signalStrengthAsuLevel;
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                }

            }

            else

                livePoweVal = signalStrength.getCdmaDbm();

        }

    };

    @Override
    public void onStop()
    {
        // Stops the live chain first, then unregisters the listener and resets the series to three
        // zero points with seriesLiveSize 2, matching the seed in onActivityCreated; failures are
        // ignored so super.onStop still runs.
        mHandler.removeCallbacks(mLive);
        try
        {
            mTelManager.listen(mSignalListener,
                    PhoneStateListener.LISTEN_NONE);
            seriesLiveSize = 2;
            seriesLive.resetData(new GraphView.GraphViewData[] {
                    new GraphView.GraphViewData(1, 0), new GraphView.GraphViewData(2, 0),
                    new GraphView.GraphViewData(3, 0) });
        }
        catch (Exception e)
        {
        }
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Removes any pending tick so no callback stays queued after destruction.
        mHandler.removeCallbacks(mLive);
        super.onDestroy();
    }

    /**
     * Each tick appends (seriesLiveSize, livePoweVal), scrolling to the end and keeping at most 49
     * points, then reposts itself a second later. It repeats until onStop or onDestroy removes it.
     */
    private Runnable mLive = new Runnable()
    {
        @Override
        public void run()
        {
            seriesLiveSize++;

            seriesLive
                    .appendData(
                            new GraphView.GraphViewData(seriesLiveSize,
                                    livePoweVal), true,
                            49);
            mHandler.postDelayed(this, 1000);

        }
    };

}
