/*
 * Groups the small value types that CellMetrics is built from, most of them subclasses of a shared
 * holder, sum, counter or stopwatch base that add only the rule for one field. The rules come in
 * three kinds: codecs that map integer codes to report strings and back, rounding functions that
 * put raw readings into coarse buckets through toKey, and filters that narrow isValid or
 * isValidKey. Event hooks such as onSpeed, onLocation, onMeasurement and reportCallState screen
 * incoming data before passing a key to the inherited startKey, increment or stopTiming. In every
 * codec here, unknown codes print as "?" and unknown or null strings parse to Integer.MAX_VALUE.
 */
package com.obletia.cellstats;

import android.os.Build;

import com.obletia.client.Obletia;
import com.obletia.client.ObletiaFeedback;
import com.obletia.client.ObletiaMeasurement;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;

public final class RadioRules {

    public static final class TypedSlot extends IntHolder {
    }

    public static final class PositiveSlot extends IntSum {
    }
    
    public static final class RoundedFilterSlot extends IntSum {
    }

    public static final class TimeCounterSlot extends Stopwatch {
    }    
    
    
    public static final class RadioTechCodec extends IntHolder {
        @Override
        public final String valueToString(int value) {
            switch (value)
            {
            case 1: return "GSM";
            case 2: return "UMTS";
            case 3: return "LTE";            
            default: return "?";
            }           
        }
        
        /**
         * Integer.MAX_VALUE marks a null or unrecognised name; valueToString turns it, like any
         * code outside 1 to 3, into "?".
         */
        @Override
        public final int parseValue(String value) {
            if (value == null) return Integer.MAX_VALUE;
            else if (value.equals("GSM")) return 1;
            else if (value.equals("UMTS")) return 2;
            else if (value.equals("LTE")) return 3;
            else return Integer.MAX_VALUE;
        }
    }
    
    
    public static final class OperatorIdentity
    {
        String mcc;
        String mnc;

        /**
         * Splits a combined operator id after its third character, e.g. "310260" gives MCC "310"
         * and MNC "260". A null or shorter id throws inside substring and clears both parts; an id
         * of exactly three characters leaves an empty MNC, which isComplete then rejects.
         */
        public void parse(String oid) {
            try {            
                mcc = oid.substring(0, 3);
                mnc = oid.substring(3);
            } 
            catch (Exception err) { this.clear(); }
        }
        
        public void set(String mcc, String mnc)
        {
            this.mcc = mcc;
            this.mnc = mnc;
        }
        
        public void copyFrom(OperatorIdentity other)
        {
            mcc = other.mcc;
            mnc = other.mnc;
        }        
        
        public void clear()
        {
            mcc = null;
            mnc = null;
        }
        
        public boolean isComplete()
        {
            return (mcc != null && !mcc.isEmpty()) 
                    && (mnc != null && !mnc.isEmpty());
        }
        
        /**
         * Returns null rather than a partial id whenever either part is null or empty.
         */
        public String combine()
        {
            String oid = null;
            if (this.isComplete())
            {
                oid = mcc + mnc;
            }
            return oid;
        }        
    }
    
    
    public static final class VolumeRounder extends DurationCounter {
        
        /**
         * Zero and negative keys are refused on top of the base check.
         */
        @Override
        public final boolean isValidKey(final int value) {
            return super.isValidKey(value) && (value > 0);
        }        
    
        /**
         * Turns a byte count into whole kilobytes and raises it to the next step above: steps of
         * 10 below 100 KB, 100 below 1000, 500 below 5000, then 1000. For 150000 bytes, kb is 146,
         * mod is 100 and the key is 146 + 100 - 46 = 200; an exact multiple such as 100 KB also
         * moves up a full step, to 200, and any nonzero count under 1024 bytes becomes 10.
         */
        @Override
        public final int toKey(int bytes) {
            if (bytes == 0) return 0;
            
            //bytes -> KB, round
            int kb = bytes / 1024;
            int mod = (kb < 100) ? 10 : ((kb < 1000) ? 100 : ((kb < 5000) ? 500 : 1000));
            return (kb + mod - (kb % mod));
        }
    }

    
    public static final class SpeedFilter extends DurationCounter {
        
        /**
         * Only valid locations at 5 km/h or more pass; the speed is truncated to a whole number
         * before the test and again before it becomes a key.
         */
        public final void onSpeed(SmartLocation location)
        {
            if (location.isValid() && (((long)location.getSpeedKMPH()) >= 5L))
                this.startKey((int)location.getSpeedKMPH());
        }
        
        /**
         * Rounds up to the next step of 5 up to 50 km/h, 10 up to 100, 20 up to 200, else 100; 37
         * gives 37 + 5 - 2 = 40.
         */
        @Override
        public final int toKey(int kmph) {
            if (kmph == 0) return 0;
            //km/h, round
            int mod = (kmph <= 50) ? 5 : ((kmph <= 100) ? 10 : ((kmph <= 200) ? 20 : 100));
            return (kmph + mod - (kmph % mod));
        }
    }
    
    
    public static final class LocationAccuracyFilter extends DurationCounter {
        
        private SmartPosition.SourceType source;
        
        public LocationAccuracyFilter(SmartPosition.SourceType sourceType)
        {
            source = sourceType;
        }
        
        /**
         * Invalid fixes and fixes from the other source are ignored; accuracy is truncated to
         * whole meters before keying.
         */
        public final void onLocation(SmartLocation location) {
            if (location.isValid() && (source == location.getSource()))
            {
                this.startKey((int)location.getAccuracy());
            }
        }
    
        /**
         * Same rounding in meters: steps of 10 up to 50, 100 up to 1000, then 1000; an accuracy of
         * 230 gives 230 + 100 - 30 = 300.
         */
        @Override
        public final int toKey(int acc) {
            if (acc == 0) return 0;
            //round meters
            int mod = (acc <= 50) ? 10 : ((acc <= 1000) ? 100 : 1000);
            return (acc + mod - (acc % mod));
        }
        
    }
    
    
    public static final class DefaultedMetric extends DurationCounter {

        /**
         * The byte parameter only selects this constructor and is never read; defaultValue is a
         * field of the base class.
         */
        public DefaultedMetric(byte unused) {
            defaultValue = 10;
        }
        
        public DefaultedMetric()
        {
        } 
    }
    
    
    public static final class CounterSlot extends DurationCounter {
    }    
    
    
    public static final class FeedbackCauseCodec extends IntCounter {
        
        public ObletiaFeedback feedback = new ObletiaFeedback();

        /**
         * Any exception from the lookup or its toString is caught and gives "?".
         */
        @Override
        public final String keyToString(int key) {
            try
            {
                return (Obletia.FeedbackCause.fromInt(key)).toString();
            }
            catch (Exception e) { }
            return "?";
        }
        
        /**
         * Any exception from the lookup, as for a name it cannot match, is caught and gives
         * Integer.MAX_VALUE.
         */
        @Override
        public final int parseKey(String value) {
            try
            {
                return (Obletia.FeedbackCause.valueOf(value)).toInt();
            }
            catch (Exception e) { }
            return Integer.MAX_VALUE;
        }        
    }    
        
    
    public static final class MeasurementFilter extends IntCounter {
        
        private ObletiaMeasurement lastMeasurement = new ObletiaMeasurement();
        
        /**
         * Counts a measurement's value only when its cause or value differs from the last counted
         * one, or when its timestamp is at least 10000 later, so repeats inside that window are
         * counted once. The stored measurement is the last counted, not the last seen, so the
         * window runs from the last counted one.
         */
        public final void onMeasurement(ObletiaMeasurement measurement)
        {
            if ((measurement.getCause() != lastMeasurement.getCause())
                    || (measurement.getValue() != lastMeasurement.getValue())
                    || (measurement.getTimestamp() >= (lastMeasurement.getTimestamp() + 10000l)))
            {
                lastMeasurement = measurement;
                this.increment((int) measurement.getValue());
            }
        }
    }
    
    
    public static final class CallModeCodec extends DurationCounter {
    
        // keys: 1 = call, 2 = data session, 3 = both
        public final void reportCallState(int callState, int dataState)
        {
            // If either code fails the inherited key check, timing stops outright instead of a
            // mode being chosen.
            if (!this.isValidKey(callState) || !this.isValidKey(dataState))
            {
                this.stopTiming();
            }
            else
            {
                // Any nonzero call state counts as in a call, but only data state 2 counts as a
                // data session; the four branches below are mutually exclusive, so exactly one
                // runs. For callState 1 and dataState 2 the key is 3.
                boolean inCall = (callState != 0); 
                boolean inData = (dataState == 2);
                
                if (inCall && !inData) 
                    this.startKey(1);
                
                if (!inCall && inData)
                    this.startKey(2);

                if (inCall && inData)
                    this.startKey(3);
                
                if (!inCall && !inData) 
                    this.stopTiming();
            }
        }

        @Override
        public final String keyToString(int key) {
            
            switch (key)
            {
            case 1: return "CALL";
            case 2: return "SESSION";
            case 3: return "CALL+SESSION";
            default: return "?";
            }           
        }
        
        @Override
        public final int parseKey(String value) {
            if (value == null) return Integer.MAX_VALUE;
            else if (value.equals("CALL")) return 1;
            else if (value.equals("SESSION")) return 2;
            else if (value.equals("CALL+SESSION")) return 3;
            else return Integer.MAX_VALUE;
        }
    }    
    
    
    // keys are TelephonyManager network type codes
    public static final class NetworkTypeCodec extends DurationCounter {
    
        @Override
        public final String keyToString(int key) {
            
            switch (key)
            {
            case 1: return "GPRS";
            case 2: return "EDGE";
            case 3: return "UMTS";
            case 8: return "HSDPA";
            case 9: return "HSUPA";
            case 10: return "HSPA";
            case 13: return "LTE";            
            case 15: return "HSPA+";
            default: return "?";
            }           
        }
        
        @Override
        public final int parseKey(String value) {
            // The HSPA+ and LTE names only parse on HONEYCOMB_MR2 or later; below that they give
            // Integer.MAX_VALUE, though keyToString still prints codes 13 and 15.
            if (value == null) return Integer.MAX_VALUE;
            else if (value.equals("GPRS")) return 1;
            else if (value.equals("EDGE")) return 2;
            else if (value.equals("UMTS")) return 3;
            else if (value.equals("HSDPA")) return 8;
            else if (value.equals("HSUPA")) return 9;
            else if (value.equals("HSPA")) return 10;
            else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
                    && value.equals("HSPA+")) return 15;
            else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) 
                    && value.equals("LTE")) return 13;
            else return Integer.MAX_VALUE;
        }
    }
    

    public static final class PositiveFilter extends IntSum {

        /**
         * Zero and negative values are refused in addition to the base check.
         */
        @Override
        public final boolean isValid(final int value) {
            return super.isValid(value) && (value > 0);
        }        
    }    
}
