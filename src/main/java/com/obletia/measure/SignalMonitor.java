/*
 * Collects radio measurements from Android telephony callbacks into a CellSessionTracker, stores
 * the closed sessions in a MeasureStore and uploads them in batches. The PhoneStateListener feeds
 * service state, cell location, signal strength, call, data connection and data activity changes
 * into the tracker. Each callback does nothing unless running is set, and every one except
 * onCellLocationChanged first calls checkSessionExpiry. When the tracker closes a session,
 * onSessionClosed writes the report as JSON into the MeasRecords table. The timer fetches up to
 * batchSize records, hands them to a ProfileTimer and deletes them only after onSent; sampleTask
 * keeps a single upload outstanding.
 */
package com.obletia.measure;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.obletia.client.Obletia;
import com.obletia.cellstats.CallReleaseTracker;
import com.obletia.cellstats.RadioRules;
import com.obletia.cellstats.CellSessionTracker;
import com.obletia.cellstats.SampleReport;
import com.obletia.measure.collect.cellstats.SignalTracker;
import com.obletia.measure.collect.cellstats.SignalValues;
import com.obletia.cellstats.TrafficTracker;
import com.obletia.util.JsonUtil;
import com.obletia.util.ReevaluationCallback;
import com.obletia.util.ReflectUtil;

import java.util.ArrayList;

public abstract class SignalMonitor
{
    final MeasureConfig owner;
    private final ProfileLoader settings;
    public final TelephonyManager telephony;
    public final MeasureStore store;
    public final CellSessionTracker radio;
    public final PhoneStateListener stateListener;
    /**
     * Both limits start at Integer.MAX_VALUE, so an upload takes every stored record and eviction
     * never happens until they are lowered.
     */
    public int batchSize = Integer.MAX_VALUE, maxRecords = Integer.MAX_VALUE;
    /**
     * With running false, every listener callback returns at once, and the timer trigger neither
     * uploads nor reschedules.
     */
    public boolean running = false;

    public SignalMonitor(final Context context, final MeasureConfig owner, final ProfileLoader settings,
        final String filename)
    {
        super();

        this.owner = owner;
        this.settings = settings;
        this.telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.store = new MeasureStore(context, filename);

        this.radio = new CellSessionTracker(this.owner, settings, this.telephony)
        {
            @Override public final void onSessionClosed(final SampleReport report)
            {
                final SignalMonitor monitor = SignalMonitor.this;

                // drop the oldest record when the store is full
                if(monitor.store.count() >= monitor.maxRecords)
                {
                    // One fetched record is deleted before the insert, so once the limit is
                    // reached the count stays level. A store already above a lowered limit does
                    // not shrink.
                    final MeasureStore store = monitor.store;
                    for(MeasureRecord oldest : store.fetch(1))
                        store.delete(oldest);
                }

                // Any exception from stringifying or inserting is caught and ignored, and a null
                // store.db skips the insert. In either case this report is not stored.
                try
                {
                    final String json = JsonUtil.stringify(report.toJson());
                    final MeasureStore store = monitor.store;
                    if(store.db != null)
                    {
                        ContentValues values = new ContentValues();
                        values.put("JSON", json);
                        store.db.insert("MeasRecords", null, values);
                    }
                }
                catch(final Exception ex)
                {
                }
            }

            // Call start and release each run their own subclass hook first and then
            // onCallChanged, in that order.
            @Override public final void onCallStarted()
            {
                SignalMonitor.this.onCallStarted();
                SignalMonitor.this.onCallChanged();
            }

            @Override public final void onCallReleased(final Obletia.ReleaseCause cause)
            {
                SignalMonitor.this.onRelease(cause);
                SignalMonitor.this.onCallChanged();
            }

            // Peak and average traffic values are passed to the subclass unchanged.
            @Override public final void onDownlinkTraffic(final long peak, final long avg)
            {
                SignalMonitor.this.onDownlinkTraffic(peak, avg);
            }

            @Override public final void onUplinkTraffic(final long peak, final long avg)
            {
                SignalMonitor.this.onUplinkTraffic(peak, avg);
            }
        };

        this.stateListener = new PhoneStateListener()
        {
            @Override public final void onServiceStateChanged(final ServiceState state)
            {
                // generation stays at Integer.MAX_VALUE unless the SIM is ready and the network
                // type matches a case in the switch.
                int generation = Integer.MAX_VALUE;

                if(!SignalMonitor.this.running)
                    return;

                final CellSessionTracker tracker = SignalMonitor.this.radio;
                tracker.checkSessionExpiry();

                // The old state is captured before it is overwritten, so the transition checks
                // below can compare the two.
                final int previousState = tracker.serviceState;
                tracker.serviceState = state.getState();

                boolean simChanged;
                // simChanged is true when the stored SIM operator is incomplete or its combined
                // form differs from what telephony reports now. It must be computed before parse
                // overwrites simOperator.
                if(tracker.telephony.getSimState() == TelephonyManager.SIM_STATE_READY)
                {
                    final RadioRules.OperatorIdentity simOperator = tracker.simOperator;
                    final String currentSim = tracker.telephony.getSimOperator();
                    simChanged = !simOperator.isComplete() || !simOperator.combine().equals(currentSim);

                    tracker.simOperator.parse(tracker.telephony.getSimOperator());
                    tracker.networkOperator.parse(tracker.telephony.getNetworkOperator());
                    tracker.roaming = tracker.telephony.isNetworkRoaming();
                    tracker.networkType = tracker.telephony.getNetworkType();

                    // network type to radio generation: 1 = 2G, 2 = 3G, 3 = LTE
                    switch(tracker.networkType)
                    {
                        // Any other type leaves generation at Integer.MAX_VALUE.
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            generation = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            generation = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            generation = 3;
                            break;
                        default:
                            break;
                    }
                    tracker.generation = generation;
                }
                else
                {
                    // With no ready SIM, the operator identity is cleared and the type and
                    // generation get the Integer.MAX_VALUE sentinel; simChanged is false.
                    tracker.simOperator.clear();
                    tracker.networkOperator.clear();
                    tracker.roaming = false;
                    tracker.networkType = Integer.MAX_VALUE;
                    tracker.generation = Integer.MAX_VALUE;
                    simChanged = false;
                }

                // The signal tracker receives the generation even when it is the sentinel.
                tracker.signal.setGeneration(tracker.generation);

                final CallReleaseTracker calls = tracker.callTracker;
                // During a call, serviceDropped is recomputed on every service change: it is true
                // for any state other than STATE_IN_SERVICE.
                if(calls.inCall)
                    calls.serviceDropped = state.getState() != ServiceState.STATE_IN_SERVICE;

                // resolveCell runs before the isReady check, so the SIM-change flag is handled
                // even when nothing else is recorded.
                tracker.resolveCell(simChanged);

                if(!tracker.isReady())
                    return;

                if((tracker.cellRecord != null) && (previousState != tracker.serviceState))
                {
                    // service lost other than by powering off the radio
                    if((previousState == ServiceState.STATE_IN_SERVICE)
                            && (tracker.serviceState != ServiceState.STATE_POWER_OFF))
                        tracker.cellRecord.loss.add(1);
                    // Stats reset on any change of service state while a cell record is open,
                    // whatever the direction of the change.
                    tracker.resetCellStats();
                }

                if(tracker.serviceState == ServiceState.STATE_IN_SERVICE)
                {
                    // On regaining service, the cell location is queried again so the tracker
                    // follows the current cell.
                    if(previousState != ServiceState.STATE_IN_SERVICE)
                        tracker.onCellLocationChanged(tracker.telephony.getCellLocation());

                    if(tracker.cellRecord != null)
                    {
                        // netType is fixed the first time service is seen. If a record opened on
                        // generation 2 later sees 3, stats are reset and type.startKey is skipped.
                        if(tracker.cellRecord.netType.isUnset())
                            tracker.cellRecord.netType.setValue(tracker.generation);
                        else if(tracker.cellRecord.netType.value.intValue() != tracker.generation)
                        {
                            tracker.resetCellStats();
                            return;
                        }
                        tracker.cellRecord.type.startKey(tracker.networkType);
                    }
                }
                else if(tracker.serviceState == ServiceState.STATE_OUT_OF_SERVICE)
                {
                    // Without normal service, a session is started only when none is open, so this
                    // period is still recorded.
                    if(tracker.cellRecord == null)
                        tracker.startSession();
                }
                else if(tracker.serviceState == ServiceState.STATE_EMERGENCY_ONLY)
                {
                    if(tracker.cellRecord == null)
                        tracker.startSession();
                }
            }

            @Override public final void onCellLocationChanged(final CellLocation loc)
            {
                if(!SignalMonitor.this.running)
                    return;

                SignalMonitor.this.radio.onCellLocationChanged(loc);
            }

            @Override public final void onSignalStrengthsChanged(final SignalStrength level)
            {
                if(!SignalMonitor.this.running)
                    return;

                final CellSessionTracker tracker = SignalMonitor.this.radio;
                tracker.checkSessionExpiry();

                final SignalTracker signal = tracker.signal;
                // A null level skips parsing, but the call-drop checks below still run on the
                // previously stored values.
                if(level != null)
                {
                    if(signal.values.isGsm())
                    {
                        // Out-of-range readings keep the earlier value; for example, ASU 31 maps
                        // to -51 and ASU 0 to -113.
                        int asu = level.getGsmSignalStrength();
                        int bitErrorRate = level.getGsmBitErrorRate();
                        // ASU to dBm
                        if((asu >= 0) && (asu <= 31))
                            signal.values.gsmRssi = asu * 2 - 113;
                        if((bitErrorRate >= 0) && (bitErrorRate <= 7))
                            signal.values.gsmBer = bitErrorRate;
                    }

                    if(signal.values.isWcdma())
                    {
                        // For WCDMA the ASU comes from the GSM getter and uses the same formula.
                        // Ec/Io is taken from the first key, in the order Cdma, Gsm, Wcdma, Umts,
                        // that passes isValidEcio.
                        int asu = level.getGsmSignalStrength();
                        Bundle bundle = new Bundle();
                        // A key absent from the bundle reads as Integer.MAX_VALUE through the
                        // getInt default; if no key is valid, the previous wcdmaEcio stays.
                        ReflectUtil.invoke(level, "fillInNotifierBundle", bundle);
                        int ecio = bundle.getInt("CdmaEcio", Integer.MAX_VALUE);
                        if(!SignalTracker.isValidEcio(ecio))
                        {
                            ecio = bundle.getInt("GsmEcio", Integer.MAX_VALUE);
                            if(!SignalTracker.isValidEcio(ecio))
                            {
                                ecio = bundle.getInt("WcdmaEcio", Integer.MAX_VALUE);
                                if(!SignalTracker.isValidEcio(ecio))
                                    ecio = bundle.getInt("UmtsEcio", Integer.MAX_VALUE);
                            }
                        }
                        if(!SignalTracker.isValidEcio(ecio))
                            ecio = Integer.MAX_VALUE;

                        if((asu >= 0) && (asu <= 31))
                            signal.values.wcdmaRssi = asu * 2 - 113;
                        if(SignalTracker.isValidEcio(ecio))
                            signal.values.wcdmaEcio = ecio;
                    }

                    if(signal.values.isLte())
                    {
                        // LTE fields are read by reflection and kept only inside the ranges
                        // checked below.
                        int rsrp = ReflectUtil.getInt(level, "mLteRsrp");
                        int rsrq = ReflectUtil.getInt(level, "mLteRsrq");
                        int rssnr = ReflectUtil.getInt(level, "mLteRssnr");
                        int cqi = ReflectUtil.getInt(level, "mLteCqi");
                        if((rsrp >= -140) && (rsrp <= -44))
                            signal.values.lteRsrp = rsrp;
                        if((rsrq >= -20) && (rsrq <= -3))
                            signal.values.lteRsrq = rsrq;
                        if((cqi >= 0) && (cqi <= 15))
                            signal.values.lteCqi = cqi;
                        // Integer division truncates toward zero: an RSSNR of 135 becomes 13 and
                        // -25 becomes -2.
                        if(rssnr != Integer.MAX_VALUE)
                            signal.values.lteRssnr = rssnr / 10;
                    }
                }

                final CallReleaseTracker calls = tracker.callTracker;
                final SignalValues values = tracker.signal.values;
                // During a call, weak readings mark a pending drop and good ones check it. GSM is
                // good at RSSI of -105 or above with BER of 4 or below; WCDMA is weak below -105
                // and LTE RSRP below -120. If values report more than one technology, each check
                // runs.
                if(calls.inCall)
                {
                    if(values.isGsm())
                    {
                        if((values.gsmRssi >= -105) && (values.gsmBer <= 4))
                            calls.checkPendingDrop();
                        else
                            calls.markPendingDrop();
                    }
                    if(values.isWcdma())
                    {
                        if(values.wcdmaRssi < -105)
                            calls.markPendingDrop();
                        else
                            calls.checkPendingDrop();
                    }
                    if(values.isLte())
                    {
                        if(values.lteRsrp < -120)
                            calls.markPendingDrop();
                        else
                            calls.checkPendingDrop();
                    }
                }

                // Signal keys are recorded only with an open record, a ready tracker and normal
                // service. GSM BER is added only while callState is non-zero.
                if((tracker.cellRecord != null) && tracker.isReady() && (tracker.serviceState == ServiceState.STATE_IN_SERVICE))
                {
                    if(tracker.signal.values.isGsm())
                    {
                        tracker.cellRecord.gRssi.startKey(tracker.signal.values.gsmRssi);
                        if(tracker.callState != 0)
                            tracker.cellRecord.gBer.startKey(tracker.signal.values.gsmBer);
                    }
                    if(tracker.signal.values.isWcdma())
                    {
                        tracker.cellRecord.wRscp.startKey(tracker.signal.values.wcdmaRssi);
                        tracker.cellRecord.wEcio.startKey(tracker.signal.values.wcdmaEcio);
                    }
                    if(tracker.signal.values.isLte())
                    {
                        tracker.cellRecord.lRsrp.startKey(tracker.signal.values.lteRsrp);
                        tracker.cellRecord.lRsrq.startKey(tracker.signal.values.lteRsrq);
                        tracker.cellRecord.lCqi.startKey(tracker.signal.values.lteCqi);
                        tracker.cellRecord.lSnr.startKey(tracker.signal.values.lteRssnr);
                    }
                }
            }

            @Override public final void onCallStateChanged(final int state, final String phone)
            {
                if(!SignalMonitor.this.running)
                    return;

                final CellSessionTracker tracker = SignalMonitor.this.radio;
                tracker.checkSessionExpiry();
                // The raw state is stored on the tracker before the call tracker's own callState
                // is compared and updated.
                tracker.callState = state;

                final CallReleaseTracker calls = tracker.callTracker;
                // 2 = off hook, 0 = idle; -1 means no call state seen yet
                if(state == 2)
                {
                    // A move into off-hook from a different known state resets the tracker and
                    // starts a call. If the first state ever seen is off-hook, only inCall is set,
                    // so a call already running when monitoring began is tracked without a start.
                    if((calls.callState != -1) && (calls.callState != state))
                    {
                        calls.reset();
                        calls.startCall();
                    }
                    if(calls.callState == -1)
                        calls.inCall = true;
                }
                // endCall runs only on a known change into idle, so an idle first report ends
                // nothing.
                if((calls.callState != -1) && (calls.callState != state) && (state == 0))
                    calls.endCall();
                // Storing the state here replaces the -1 marker after the first callback.
                calls.callState = state;

                // The call-state report here does not require STATE_IN_SERVICE, unlike the
                // data-connection path below.
                if((tracker.cellRecord != null) && tracker.isReady())
                    tracker.cellRecord.state.reportCallState(tracker.callState, tracker.dataState);
            }

            @Override public final void onDataConnectionStateChanged(final int state)
            {
                if(!SignalMonitor.this.running)
                    return;

                final CellSessionTracker tracker = SignalMonitor.this.radio;
                tracker.checkSessionExpiry();
                tracker.dataState = state;

                if((tracker.cellRecord != null) && tracker.isReady() && (tracker.serviceState == ServiceState.STATE_IN_SERVICE))
                    tracker.cellRecord.state.reportCallState(tracker.callState, tracker.dataState);
            }

            @Override public final void onDataActivity(final int state)
            {
                if(!SignalMonitor.this.running)
                    return;

                final CellSessionTracker tracker = SignalMonitor.this.radio;
                tracker.checkSessionExpiry();

                final TrafficTracker traffic = tracker.trafficTracker;
                // Any non-zero activity starts the traffic tracker and zero stops it; repeating
                // the current state changes nothing.
                if(!traffic.running && (state != 0))
                    traffic.start();
                else if(traffic.running && (state == 0))
                    traffic.stop();
            }
        };
    }

    public abstract void onCallStarted();
    public abstract void onCallChanged();
    public abstract void onDownlinkTraffic(long peak, long avg);
    public abstract void onUplinkTraffic(long peak, long avg);
    public abstract void onRelease(Obletia.ReleaseCause cause);

    /**
     * Non-null while an upload is in flight; the timer will not start another until onSent or
     * onFailed clears it.
     */
    ProfileTimer sampleTask;

    /**
     * Without a loaded profile, defaultPeriod is used, so the constructor's Integer.MAX_VALUE
     * flush period never reaches schedule.
     */
    final long getFlushPeriod()
    {
        return this.settings.hasProfile() ? this.settings.flushPeriod : this.owner.defaultPeriod;
    }

    public final ReevaluationCallback timer = new ReevaluationCallback()
    {
        @Override public final void onTrigger()
        {
            final SignalMonitor monitor = SignalMonitor.this;

            if(monitor.running && (monitor.sampleTask == null))
            {
                // An empty batch skips the upload and only reschedules.
                final ArrayList<MeasureRecord> batch = monitor.store.fetch(monitor.batchSize);
                if(!batch.isEmpty())
                    monitor.sampleTask = new ProfileTimer(monitor.owner, batch)
                    {
                        @Override final void onSent()
                        {
                            // Records are deleted only after a successful send. On failure they
                            // stay in the store and are fetched again in a later batch.
                            for(MeasureRecord record : batch)
                                monitor.store.delete(record);
                            monitor.sampleTask = null;
                            monitor.timer.schedule(monitor.getFlushPeriod());
                        }

                        @Override final void onFailed()
                        {
                            monitor.sampleTask = null;
                            monitor.timer.schedule(monitor.getFlushPeriod());
                        }
                    };
                else
                    monitor.timer.schedule(monitor.getFlushPeriod());
            }
        }
    };
}
