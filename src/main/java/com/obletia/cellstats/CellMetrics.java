/*
 * Holds everything gathered for one cell during a sample: its identity (id, operator, radio
 * technology and the cell, area and code numbers) plus one counter, sum or filter object per
 * measured quantity. The metric fields are final objects from RadioRules that are updated in place
 * and never replaced, while cellId and roaming are plain mutable fields. SampleReport keeps these
 * objects in a map keyed by cell id and writes each field to JSON under its own key, so a field
 * added here also needs a matching write there to appear in the report.
 */
package com.obletia.cellstats;

import com.obletia.cellstats.RadioRules.CallModeCodec;
import com.obletia.cellstats.RadioRules.CounterSlot;
import com.obletia.cellstats.RadioRules.DefaultedMetric;
import com.obletia.cellstats.RadioRules.FeedbackCauseCodec;
import com.obletia.cellstats.RadioRules.LocationAccuracyFilter;
import com.obletia.cellstats.RadioRules.MeasurementFilter;
import com.obletia.cellstats.RadioRules.NetworkTypeCodec;
import com.obletia.cellstats.RadioRules.OperatorIdentity;
import com.obletia.cellstats.RadioRules.PositiveFilter;
import com.obletia.cellstats.RadioRules.PositiveSlot;
import com.obletia.cellstats.RadioRules.RadioTechCodec;
import com.obletia.cellstats.RadioRules.RoundedFilterSlot;
import com.obletia.cellstats.RadioRules.SpeedFilter;
import com.obletia.cellstats.RadioRules.TimeCounterSlot;
import com.obletia.cellstats.RadioRules.TypedSlot;
import com.obletia.cellstats.RadioRules.VolumeRounder;
import com.obletia.smartposition.SmartPosition;

    public final class CellMetrics {
        
        public CellMetrics() {    
        }
        
        /**
         * Replaces the empty default cellId with cid; a null argument is stored unchanged, since
         * nothing here checks it.
         */
        public CellMetrics(String cid)
        {
            this();
            cellId = cid;
        }
        
        /**
         * Empty by default, so an object built with the no-argument constructor has no id until
         * one is assigned.
         */
        public String cellId = "";
        public boolean roaming = false;
        /**
         * Per-cell operator, written as MCC and MNC next to the report's home values; both parts
         * stay null until parsed or set.
         */
        public final OperatorIdentity operator = new OperatorIdentity();
        public final RadioTechCodec netType = new RadioTechCodec();
        public final TypedSlot cid = new TypedSlot();
        public final TypedSlot rnc = new TypedSlot();
        public final TypedSlot enb = new TypedSlot();
        public final TypedSlot lac = new TypedSlot();
        public final TypedSlot tac = new TypedSlot();
        public final TypedSlot psc = new TypedSlot();
        public final TypedSlot pci = new TypedSlot();
        /**
         * Reported as the accumulated time plus the live elapsed time when still running, so the
         * report can read it without stopping it.
         */
        public final TimeCounterSlot visibility = new TimeCounterSlot();
        public final PositiveSlot loss = new PositiveSlot();
        public final SpeedFilter speed = new SpeedFilter();
        /**
         * Two accuracy filters built with different sources: each one only takes locations whose
         * source matches its own, so network and GPS fixes are counted apart.
         */
        public final LocationAccuracyFilter qposNet = new LocationAccuracyFilter(SmartPosition.SourceType.NETWORK);
        public final LocationAccuracyFilter qposGps = new LocationAccuracyFilter(SmartPosition.SourceType.GPS);
        public final NetworkTypeCodec type = new NetworkTypeCodec();
        public final CallModeCodec state = new CallModeCodec();
        public final RoundedFilterSlot callStart = new RoundedFilterSlot();
        public final RoundedFilterSlot callEnd = new RoundedFilterSlot();
        public final RoundedFilterSlot callHoOut = new RoundedFilterSlot();
        public final RoundedFilterSlot callHoIn = new RoundedFilterSlot();
        public final RoundedFilterSlot callDropSys = new RoundedFilterSlot();
        public final RoundedFilterSlot callDropUsr = new RoundedFilterSlot();
        public final VolumeRounder dataDlrMax = new VolumeRounder();
        public final VolumeRounder dataDlrUsr = new VolumeRounder();
        public final VolumeRounder dataUlrMax = new VolumeRounder();
        public final VolumeRounder dataUlrUsr = new VolumeRounder();
        public final PositiveFilter dataDlv = new PositiveFilter();
        public final PositiveFilter dataUlv = new PositiveFilter();
        public final DefaultedMetric gRssi = new DefaultedMetric();
        public final DefaultedMetric gBer = new DefaultedMetric();
        public final DefaultedMetric wRscp = new DefaultedMetric();
        /**
         * Only this signal metric uses the byte constructor, whose argument is ignored and which
         * sets the inherited default value to 10.
         */
        public final DefaultedMetric wEcio = new DefaultedMetric((byte) 0);
        public final DefaultedMetric lRsrp = new DefaultedMetric();
        public final DefaultedMetric lRsrq = new DefaultedMetric();
        public final DefaultedMetric lSnr = new DefaultedMetric();
        public final DefaultedMetric lCqi = new DefaultedMetric();
        public final CounterSlot adjwPsc = new CounterSlot();
        public final CounterSlot adjlPci = new CounterSlot();
        public final FeedbackCauseCodec feedbackState = new FeedbackCauseCodec();
        public final MeasurementFilter fbPing = new MeasurementFilter();
        public final MeasurementFilter fbDnld = new MeasurementFilter();
        public final MeasurementFilter fbUpld = new MeasurementFilter();
    }
