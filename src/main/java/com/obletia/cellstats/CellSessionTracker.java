/*
 * Aggregates radio, call and traffic statistics per serving cell into sample reports that are
 * aligned to fixed time windows. Telephony events enter through resolveCell, onCellLocationChanged
 * and recordTraffic; each first calls checkSessionExpiry, which closes a report once the clock
 * leaves its window and opens the next one. startSession opens a SampleReport and selects or
 * creates the CellMetrics for the current cell, or a shared pseudo-cell when out of service or
 * emergency-only, and keeps it in cellRecord. resetCellStats stops that record's timers before any
 * switch. The embedded call and traffic trackers write into cellRecord and then call the subclass
 * hooks.
 */
package com.obletia.cellstats;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obletia.client.Obletia;
import com.obletia.measure.ProfileLoader;
import com.obletia.measure.UserSession;
import com.obletia.measure.collect.cellstats.SignalTracker;
import com.obletia.smartposition.SmartLocation;
import com.obletia.util.Clock;
import com.obletia.util.ReevaluationCallback;
import com.jaredrummler.android.device.DeviceName;

import java.util.Map;
import java.util.regex.Pattern;

public abstract class CellSessionTracker {
    public boolean cellKnown = false;
    public boolean roaming = false;
    /**
     * simOperator selects the rule in resolveCell and names the session operator. networkOperator
     * prefixes per-cell keys and is copied into each CellMetrics.
     */
    public final RadioRules.OperatorIdentity simOperator = new RadioRules.OperatorIdentity();
    public final RadioRules.OperatorIdentity networkOperator = new RadioRules.OperatorIdentity();
    /**
     * Integer.MAX_VALUE means unknown for these states, which matches how the counters and holders
     * ignore that value. An unknown serviceState matches none of 0, 1 or 2, so startSession then
     * selects no cell record.
     */
    public int serviceState = Integer.MAX_VALUE;
    public int networkType = Integer.MAX_VALUE;
    public int generation = Integer.MAX_VALUE;
    public int callState = Integer.MAX_VALUE;
    public int dataState = Integer.MAX_VALUE;
    public final String deviceName = DeviceName.getDeviceName();
    private final String deviceModel = Build.MODEL;
    public final String osVersion = "ANDROID_" + Build.VERSION.SDK_INT;
    public final TelephonyManager telephony;
    public final SignalTracker signal = new SignalTracker();
    public final UserSession config;

    /**
     * Supplies the operator rules: idRules keyed by exact operator string and regexRules keyed by
     * pattern.
     */
    private final ProfileLoader cellRegistry;
    /**
     * Rule for the current SIM operator. Null makes isReady false, and its timeSampling sets the
     * report window length in ms.
     */
    public ProfileLoader.NetworkRule activeCell;
    /**
     * Report for the current window, or null when none is open.
     */
    public SampleReport session;
    /**
     * Metrics of the current cell inside session. Null when no cell is being recorded, which makes
     * every recorder return early.
     */
    public CellMetrics cellRecord;
    /**
     * Fires at the end of the window so the report rolls over without waiting for another event.
     */
    public final ReevaluationCallback refreshTimer = new ReevaluationCallback() {
        @Override
        public void onTrigger() {
            checkSessionExpiry();
        }
    };

    /**
     * Checks expiry before counting so the event lands in the current window. Counts only when a
     * record exists, the tracker is ready and the device is in service; drops are counted by the
     * cause's isCallDrop.
     */
    public final CallReleaseTracker callTracker = new CallReleaseTracker() {
        @Override
        protected void onCallStarted() {
            checkSessionExpiry();
            if (cellRecord != null && isReady() && serviceState == IN_SERVICE) {
                cellRecord.callStart.add(1);
            }
            CellSessionTracker.this.onCallStarted();
        }

        @Override
        protected void onCallReleased(Obletia.ReleaseCause cause) {
            checkSessionExpiry();
            if (cellRecord != null && isReady() && serviceState == IN_SERVICE) {
                cellRecord.callEnd.add(1);
                if (cause.isCallDrop()) {
                    cellRecord.callDropSys.add(1);
                }
            }
            CellSessionTracker.this.onCallReleased(cause);
        }
    };

    /**
     * Forwards downlink as direction 1 and uplink as direction 2 to recordTraffic.
     */
    public final TrafficTracker trafficTracker = new TrafficTracker() {
        @Override
        protected void onDownlinkUpdate(long peak, long avg, long bytes, long elapsedMillis) {
            CellSessionTracker.this.onDownlinkTraffic(peak, avg);
            recordTraffic(1, peak, avg, bytes, elapsedMillis);
        }

        @Override
        protected void onUplinkUpdate(long peak, long avg, long bytes, long elapsedMillis) {
            CellSessionTracker.this.onUplinkTraffic(peak, avg);
            recordTraffic(2, peak, avg, bytes, elapsedMillis);
        }
    };

    public final SmartLocation location = new SmartLocation();
    public final CellState cellInfo = new CellState();

    private static final int IN_SERVICE = 0;
    /**
     * Fixed keys that gather all out-of-service (serviceState 1) and emergency-only (serviceState
     * 2) time of a report into one record each.
     */
    private static final String OOS_CELL_NAME = "$OUT_OF_SERVICE$";
    private static final String EMERGICALL_CELL_NAME = "$EMERGENCY_ONLY$";

    public abstract void onSessionClosed(SampleReport sampleReport);

    public abstract void onCallStarted();

    public abstract void onCallReleased(Obletia.ReleaseCause cause);

    public abstract void onDownlinkTraffic(long peak, long avg);

    public abstract void onUplinkTraffic(long peak, long avg);

    public CellSessionTracker(UserSession config,
                              ProfileLoader cellRegistry,
                              TelephonyManager telephonyManager) {
        this.telephony = telephonyManager;
        this.config = config;
        this.cellRegistry = cellRegistry;
    }

    /**
     * Acts only while a report is open. It closes the report when now is at or past sampleEnd, or
     * before sampleStart after a backward clock step. It then either re-arms the timer for the
     * remaining time or opens the next window. With a 60 000 ms rule, a window [60 000, 120 000)
     * checked at 125 000 closes and [120 000, 180 000) opens. If startSession cannot open a
     * report, session stays null and later calls here do nothing.
     */
    public final void checkSessionExpiry() {
        if (session != null) {
            long currentTime = Clock.currentTime();
            // session is checked again after each step because endSession sets it to null.
            if (session != null && currentTime >= session.sampleEnd)
                endSession();
            if (session != null && currentTime < session.sampleStart)
                endSession();
            if (session != null) {
                refreshTimer.schedule(session.sampleEnd - currentTime);
            } else {
                startSession();
            }
        }
    }

    /**
     * With resetNetwork, the rule is looked up again from simOperator. The exact operator string is
     * tried first, then the first regex in rulesByPattern iteration order that matches the whole
     * string. An incomplete simOperator then leaves no rule. Without resetNetwork, the previous rule
     * is kept. Losing readiness closes the open session.
     */
    public final void resolveCell(boolean resetNetwork) {
        checkSessionExpiry();
        if (resetNetwork) {
            ProfileLoader.NetworkRule registeredCell = null;
            if (simOperator.isComplete()) {
                String operator = simOperator.combine();
                registeredCell = cellRegistry.idRules.get(operator);
                if (registeredCell == null) {
                    // fall back to the first rule whose pattern matches the operator
                    for (Map.Entry<String, ProfileLoader.NetworkRule> entry : cellRegistry.regexRules.entrySet()) {
                        if (Pattern.matches(entry.getKey(), operator)) {
                            registeredCell = entry.getValue();
                            break;
                        }
                    }
                }
            }
            activeCell = registeredCell;
        }
        // Recomputed even without resetNetwork, so a kept rule still reports as known.
        cellKnown = activeCell != null;
        if (!isReady()) {
            endSession();
        }
    }

    /**
     * Only GsmCellLocation is decoded; for any other type the fields stay as reset. Fields
     * reported as -1 are skipped.
     */
    public final void onCellLocationChanged(CellLocation cell) {
        checkSessionExpiry();

        cellInfo.setGeneration(this.generation);
        CellState state = this.cellInfo;
        state.info.reset();
        state.cellLocation = cell;
        if (state.cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmLocation = (GsmCellLocation) state.cellLocation;
            int cid = gsmLocation.getCid();
            int lac = gsmLocation.getLac();
            int psc = gsmLocation.getPsc();
            // the reported cell id also packs the RNC (UMTS) or eNB (LTE) id
            if (cid != -1) {
                if (state.info.isGsm()) {
                    state.info.cid = cid & 0xffff;
                }
                if (state.info.isUmts()) {
                    state.info.cid = cid & 0xffff;
                    // For UMTS, 0x00120034 gives rnc 0x12 (18) and cid 0x34 (52).
                    state.info.rnc = cid >> 16 & 0xffff;
                }
                if (state.info.isLte()) {
                    // For LTE, 0x1A2B3C gives cid 0x3C (60) and enb 0x1A2B (6699).
                    state.info.cid = cid & 0xff;
                    state.info.enb = cid >> 8 & 0xfffff;
                }
            }
            if (lac != -1) {
                // The location area code becomes tac on LTE and lac on other cell types.
                if (state.info.isLte()) {
                    state.info.tac = lac;
                } else {
                    state.info.lac = lac;
                }
            }
            if (psc != -1) {
                if (state.info.isUmts()) {
                    state.info.psc = psc;
                }
                if (state.info.isLte()) {
                    state.info.pci = psc;
                }
            }
        }

        // during a call, falling back to GSM after UMTS or LTE marks a downgrade
        CallReleaseTracker tracker = this.callTracker;
        if (tracker.inCall) {
            // The GSM test runs before the UMTS/LTE tests, so only a UMTS or LTE cell seen earlier
            // in the same call marks the downgrade. Neither flag is cleared here.
            if (cellInfo.info.isGsm() && tracker.cellSwitched) {
                tracker.downgraded = true;
            }
            if (cellInfo.info.isUmts()) {
                tracker.cellSwitched = true;
            }
            if (cellInfo.info.isLte()) {
                tracker.cellSwitched = true;
            }
        }

        // Without an operator rule, a cell change records nothing.
        if (activeCell == null)
            return;
        if (isReady()) {
            if (serviceState == IN_SERVICE) {
                // Handover counting: callHoOut goes to the old record before resetCellStats drops
                // it, and startSession adds callHoIn to the new one. Reporting the same cell again
                // counts a handover as well.
                if ((cellRecord != null) && callTracker.inCall) {
                    cellRecord.callHoOut.add(1);
                }
                resetCellStats();
                startSession();
            }
        }
    }

    /**
     * Ignores reports with no record, not ready, or time ≤ 0; the all-zero idle report from
     * TrafficTracker is therefore dropped. Peaks and averages are in bit/s and time is in ms,
     * which addDuration rounds up to seconds.
     */
    public final void recordTraffic(int direction, long peak, long avg, long bytes, long time) {
        checkSessionExpiry();
        if (cellRecord == null)
            return;
        if (!isReady())
            return;
        if (time <= 0)
            return;
        if (direction == 1) {
            cellRecord.dataDlv.add((int) bytes);
            cellRecord.dataDlrUsr.addDuration((int) avg, time);
            // Peaks count toward the max-rate counter only above a threshold that depends on the
            // generation. A downlink peak of 200 000 counts on UMTS (above 131 072) but not on LTE
            // (at most 262 144).
            if ((cellInfo.info.isGsm() && peak > 16384L) ||
                    (cellInfo.info.isUmts() && peak > 131072L) ||
                    cellInfo.info.isLte() && peak > 262144L) {
                cellRecord.dataDlrMax.addDuration((int) peak, time);
            }
        }
        if (direction == 2) {
            cellRecord.dataUlv.add((int) bytes);
            cellRecord.dataUlrUsr.addDuration((int) avg, time);
            if ((cellInfo.info.isGsm() && peak > 8192L) ||
                    (cellInfo.info.isUmts() && peak > 65536L) ||
                    cellInfo.info.isLte() && peak > 131072L) {
                cellRecord.dataUlrMax.addDuration((int) peak, time);
            }
        }
    }

    /**
     * Needs an operator rule and complete SIM and network operators; every recorder and session
     * start checks this.
     */
    public final boolean isReady() {
        return cellKnown
                && simOperator.isComplete()
                && networkOperator.isComplete();
    }

    /**
     * A report opens only when none is open and the location is valid; otherwise an open report is
     * reused. The window is aligned to multiples of timeSampling: with 900 000 and now 1 000 000,
     * t0 is 900 000 and t1 is 1 800 000. timeSampling must be positive, because a zero value makes
     * the % throw ArithmeticException.
     */
    public final void startSession() {
        if (!isReady())
            return;
        if (session == null && location.isValid()) {
            long t0, t1;
            long timeSampling = activeCell.timeSampling;
            final long now = Clock.currentTime();
            t0 = now - (now % timeSampling);
            t1 = t0 + timeSampling;
            session = new SampleReport();
            session.terminalId = config.terminalId;
            session.userData = config.userData;
            session.operator.copyFrom(simOperator);
            session.device = deviceName;
            session.model = deviceModel;
            session.os = osVersion;
            session.sampleStart = t0;
            session.sampleEnd = t1;
            session.sampleLat = location.getLatitude();
            session.sampleLon = location.getLongitude();
            session.operator.copyFrom(simOperator);
            refreshTimer.schedule(session.sampleEnd - now);
            // The previous record belongs to the closed report and must not receive counts for the
            // new one.
            cellRecord = null;
        }
        if (session != null) {
            if (serviceState == IN_SERVICE) {
                CellMetrics recordCache;
                RadioRules.OperatorIdentity currentNetwork = networkOperator;
                CellInfo cellInfo = this.cellInfo.info;
                String cellKey = null;
                // Keys have the form network operator, then lac, rnc or enb, then cid, joined by
                // dots. For example, LTE enb 6699 with cid 60 gives "<operator>.6699.60". If
                // either part is MAX_VALUE, no key is built and nothing is recorded for this cell.
                if (cellInfo.isGsm() && cellInfo.lac != Integer.MAX_VALUE && cellInfo.cid != Integer.MAX_VALUE) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentNetwork.combine());
                    sb.append(".");
                    sb.append(cellInfo.lac);
                    sb.append(".");
                    sb.append(cellInfo.cid);
                    cellKey = sb.toString();
                } else if (cellInfo.isUmts() && cellInfo.rnc != Integer.MAX_VALUE && cellInfo.cid != Integer.MAX_VALUE) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentNetwork.combine());
                    sb.append(".");
                    sb.append(cellInfo.rnc);
                    sb.append(".");
                    sb.append(cellInfo.cid);
                    cellKey = sb.toString();
                } else if (cellInfo.isLte() && cellInfo.enb != Integer.MAX_VALUE && cellInfo.cid != Integer.MAX_VALUE) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentNetwork.combine());
                    sb.append(".");
                    sb.append(cellInfo.enb);
                    sb.append(".");
                    sb.append(cellInfo.cid);
                    cellKey = sb.toString();
                }

                if (cellKey == null) {
                    cellRecord = null;
                } else {
                    // remember the serving cell of the ongoing call
                    if (callTracker.inCall) {
                        callTracker.lastCellKey = cellKey;
                    }

                    // Identity fields are set only when a record is first created; later visits
                    // update netType and restart the timers.
                    recordCache = session.cellsById.get(cellKey);
                    if (recordCache == null) {
                        session.cellsById.put(cellKey, recordCache = new CellMetrics(cellKey));
                        recordCache.roaming = roaming;
                        recordCache.operator.copyFrom(networkOperator);
                        recordCache.cid.setValue(this.cellInfo.info.cid);
                        recordCache.rnc.setValue(this.cellInfo.info.rnc);
                        recordCache.enb.setValue(this.cellInfo.info.enb);
                        recordCache.lac.setValue(this.cellInfo.info.lac);
                        recordCache.tac.setValue(this.cellInfo.info.tac);
                        recordCache.psc.setValue(this.cellInfo.info.psc);
                        recordCache.pci.setValue(this.cellInfo.info.pci);
                    }
                    cellRecord = recordCache;
                    recordCache.netType.setValue(this.generation);
                    recordCache.visibility.start();
                    recordCache.type.startKey(this.networkType);
                    recordCache.state.reportCallState(this.callState, this.dataState);
                    if (callTracker.inCall) {
                        recordCache.callHoIn.add(1);
                    }
                }
            }

            // Out-of-service time gets visibility only, while emergency-only time also gets the
            // call and data state.
            if (serviceState == 1) {
                String cellKey = OOS_CELL_NAME;
                CellMetrics recordCache;
                cellRecord = recordCache = session.cellsById.get(cellKey);

                if (recordCache == null) {
                    session.cellsById.put(cellKey, recordCache = new CellMetrics(cellKey));
                    recordCache.operator.copyFrom(networkOperator);
                    cellRecord = recordCache;
                }

                recordCache.visibility.start();
            }

            if (serviceState == 2) {
                String cellKey = EMERGICALL_CELL_NAME;
                CellMetrics recordCache;
                cellRecord = recordCache = session.cellsById.get(cellKey);

                if (recordCache == null) {
                    session.cellsById.put(cellKey, recordCache = new CellMetrics(cellKey));
                    recordCache.operator.copyFrom(networkOperator);
                    cellRecord = recordCache;
                }

                recordCache.visibility.start();
                recordCache.state.reportCallState(this.callState, this.dataState);
            }
            // Position and speed counters follow whichever record was chosen above.
            if (cellRecord != null) {
                cellRecord.speed.onSpeed(location);
                cellRecord.qposNet.onLocation(location);
                cellRecord.qposGps.onLocation(location);
            }
        }
    }

    /**
     * Stops the record's timers first so that their final durations are in the report before
     * onSessionClosed receives it.
     */
    public final void endSession() {
        resetCellStats();
        if (session != null) {
            refreshTimer.cancel();
            onSessionClosed(session);
            session = null;
        }
    }

    /**
     * An unusable fix stops the position timings of the current record.
     */
    public final void discardLocation() {
        if (cellRecord != null) {
            cellRecord.speed.stopTiming();
            cellRecord.qposNet.stopTiming();
            cellRecord.qposGps.stopTiming();
        }
    }

    /**
     * Folds the running visibility span into accumulated, rounded up to seconds (a 2 500 ms span
     * adds 3), and sets startTime to -1 so the next start begins a new span. All other timers of
     * the record stop before it is released.
     */
    public final void resetCellStats() {
        if (cellRecord != null) {
            CellMetrics recordCache;
            cellRecord.speed.stopTiming();
            cellRecord.qposNet.stopTiming();
            cellRecord.qposGps.stopTiming();
            recordCache = cellRecord;
            Stopwatch visibility = recordCache.visibility;
            if (visibility.isRunning()) {
                visibility.accumulated += visibility.elapsed();
            }
            visibility.startTime = -1L;
            recordCache.type.stopTiming();
            recordCache.state.stopTiming();
            recordCache.dataDlrUsr.stopTiming();
            recordCache.dataDlrMax.stopTiming();
            recordCache.dataUlrUsr.stopTiming();
            recordCache.dataUlrMax.stopTiming();
            recordCache.gRssi.stopTiming();
            recordCache.gBer.stopTiming();
            recordCache.wRscp.stopTiming();
            recordCache.wEcio.stopTiming();
            recordCache.lRsrp.stopTiming();
            recordCache.lRsrq.stopTiming();
            recordCache.lSnr.stopTiming();
            recordCache.lCqi.stopTiming();
            recordCache.adjwPsc.stopTiming();
            recordCache.adjlPci.stopTiming();
            cellRecord = null;
        }
    }
}
