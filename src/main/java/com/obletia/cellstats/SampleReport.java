/*
 * Serialises one sampling period into a single JSON object: a header with terminal, device and OS
 * details, formatted start and end times, sample coordinates and the home MCC/MNC, then an array
 * under SMPL_MEAS with one object per CellMetrics in cellsById. Each metric object writes itself
 * through writeJson under a fixed key, except visibility, whose total is worked out here from the
 * stopwatch state. All fields are public and must be filled by callers before toJson is called.
 */
package com.obletia.cellstats;

import java.util.HashMap;

import com.obletia.cellstats.RadioRules.OperatorIdentity;
import com.obletia.util.Clock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public final class SampleReport {
        
        /* Report header */
        public String terminalId;
        public String userData;
        public String device;
        public String model;
        public String os;
        public long sampleStart;
        public long sampleEnd;
        public double sampleLat;
        public double sampleLon;
        public final OperatorIdentity operator = new OperatorIdentity();

        /* Per-cell measurements */
        public final HashMap<String, CellMetrics> cellsById = new HashMap<String, CellMetrics>();
        
        
        /**
         * Throws JSONException from put, for example on a NaN or infinite latitude or longitude,
         * which org.json rejects.
         */
        public final JSONObject toJson() throws JSONException
        {
            final JSONObject jsonReport = new JSONObject();

            jsonReport.put("VERSION", 7);
            jsonReport.put("TERMINAL_ID", terminalId);
            jsonReport.put("USER_DATA", userData);
            jsonReport.put("DEVICE", device);
            jsonReport.put("MODEL", model);
            jsonReport.put("OS", os);
            jsonReport.put("SMPL_START", Clock.format(sampleStart));
            jsonReport.put("SMPL_END", Clock.format(sampleEnd));
            jsonReport.put("SMPL_LAT", sampleLat);
            jsonReport.put("SMPL_LON", sampleLon);
            // Raw MCC and MNC of the home operator; org.json drops a key whose value is null, so
            // an unset operator leaves HMCC and HMNC out.
            jsonReport.put("HMCC", operator.mcc);
            jsonReport.put("HMNC", operator.mnc);

            JSONArray jsonCellsMetrics = new JSONArray();

            // HashMap iteration order is unspecified, so cells appear in SMPL_MEAS in no fixed
            // order; an empty map still writes an empty array.
            for (CellMetrics sample : cellsById.values())
            {
                JSONObject jsonCellData = new JSONObject();

                jsonCellData.put("ID", sample.cellId);
                jsonCellData.put("MCC", sample.operator.mcc);
                jsonCellData.put("MNC", sample.operator.mnc);
                // A false value leaves the ROAMING key out entirely.
                if (sample.roaming)
                {
                    jsonCellData.put("ROAMING", sample.roaming);
                }

                // Each slot decides through its own writeJson how its value appears under the key
                // it is given.
                sample.netType.writeJson(jsonCellData, "NET");

                sample.cid.writeJson(jsonCellData, "CID");
                sample.rnc.writeJson(jsonCellData, "RNC");
                sample.enb.writeJson(jsonCellData, "ENB");
                
                sample.lac.writeJson(jsonCellData, "LAC");
                sample.tac.writeJson(jsonCellData, "TAC");
                
                sample.psc.writeJson(jsonCellData, "PSC");
                sample.pci.writeJson(jsonCellData, "PCI");
                
                Stopwatch visibility = sample.visibility;
                // A stopwatch with nothing accumulated that is not running is left out rather than
                // written as zero.
                boolean skipSlot = (visibility.accumulated <= 0) && !visibility.isRunning();
                if (!skipSlot)
                {
                    // While running, the live elapsed time is added without stopping the
                    // stopwatch, so accumulated 4000 plus elapsed 1500 gives VIS "5500"; the total
                    // is written as a string, not a number.
                    long total = visibility.isRunning() ? visibility.accumulated + visibility.elapsed() :
                            visibility.accumulated;
                    
                    jsonCellData.put("VIS", String.valueOf(total));
                }
                
                sample.loss.writeJson(jsonCellData, "LOSS");
                sample.speed.writeJson(jsonCellData, "SPEED");

                sample.qposNet.writeJson(jsonCellData, "QPOS_NET");
                sample.qposGps.writeJson(jsonCellData, "QPOS_GPS");
                
                sample.type.writeJson(jsonCellData, "TYPE");
                sample.state.writeJson(jsonCellData, "STATE");

                sample.callStart.writeJson(jsonCellData, "CALL_START");
                sample.callEnd.writeJson(jsonCellData, "CALL_END");
                sample.callHoOut.writeJson(jsonCellData, "CALL_HO_OUT");
                sample.callHoIn.writeJson(jsonCellData, "CALL_HO_IN");
                sample.callDropSys.writeJson(jsonCellData, "CALL_DROP_SYS");
                sample.callDropUsr.writeJson(jsonCellData, "CALL_DROP_USR");

                sample.dataDlrMax.writeJson(jsonCellData, "DATA_DLR_MAX");
                sample.dataDlrUsr.writeJson(jsonCellData, "DATA_DLR_USR");
                sample.dataUlrMax.writeJson(jsonCellData, "DATA_ULR_MAX");
                sample.dataUlrUsr.writeJson(jsonCellData, "DATA_ULR_USR");

                sample.dataDlv.writeJson(jsonCellData, "DATA_DLV");
                sample.dataUlv.writeJson(jsonCellData, "DATA_ULV");
                
                sample.gRssi.writeJson(jsonCellData, "G_RSSI");
                sample.gBer.writeJson(jsonCellData, "G_BER");

                sample.wRscp.writeJson(jsonCellData, "W_RSCP");
                sample.wEcio.writeJson(jsonCellData, "W_ECIO");

                sample.lRsrp.writeJson(jsonCellData, "L_RSRP");
                sample.lRsrq.writeJson(jsonCellData, "L_RSRQ");
                sample.lCqi.writeJson(jsonCellData, "L_CQI");
                sample.lSnr.writeJson(jsonCellData, "L_SNR");

                sample.adjwPsc.writeJson(jsonCellData, "ADJW_PSC");
                sample.adjlPci.writeJson(jsonCellData, "ADJL_PCI");
                
                sample.feedbackState.writeJson(jsonCellData, "FB");
                sample.fbPing.writeJson(jsonCellData, "FB_PING");
                sample.fbDnld.writeJson(jsonCellData, "FB_DNLD");
                sample.fbUpld.writeJson(jsonCellData, "FB_UPLD");
                
                jsonCellsMetrics.put(jsonCellData);
            }

            jsonReport.put("SMPL_MEAS", jsonCellsMetrics);
            return jsonReport;
        }
    }
