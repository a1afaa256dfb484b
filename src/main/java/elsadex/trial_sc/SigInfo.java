/*
 * Holds one signal reading and turns it into, or back out of, a text record kept in
 * SharedPreferences. saveSigInfo joins the fields with ###, ends the record with @@@, appends it
 * to the string stored under SIG_INFO_SAVED and commits. The String constructor reads one such
 * record back by position, so a caller must first split the stored string on @@@. No field may
 * contain either delimiter, or the positions shift.
 */
package elsadex.trial_sc;

import android.content.SharedPreferences;

public class SigInfo {

    public static final String SIG_INFO_SAVED = "sigcare_siginfosaved";

    public static final String CONST_STR_DELIMITER = "###";
    public static final String CONST_ITEM_DELIMITER = "@@@";

    String time;
    String longitude;
    String latitude;
    String location;
    String operator;
    String power;
    String powerUnit;
    String bars;
    String dataType;
    String technology;
    String wifiSSID;
    String wifiRSSI;
    String wifiSpeed;
    boolean isUserSaved;
    String fullStr;
    long date;
    int dataTypeInt;

    public SigInfo(String _time, String _lon, String _lat, String _loc, String _oper, String _tech, String _pow, String _bars, String _data, String _ssid, String rssi, String speed, boolean isSaved, long _date, int _datatypeInt) {
        time = _time;
        longitude = _lon;
        latitude = _lat;
        location = _loc;
        operator = _oper;
        // Splits on spaces and keeps the first two parts: "-85 dBm" gives power "-85" and unit
        // "dBm", while "-85" has no second part, so the caught index error leaves the unit empty.
        power = _pow.split(" ")[0];
        try {
            powerUnit = _pow.split(" ")[1];
        } catch (Exception e) {
            powerUnit = "";
        }
        bars = _bars;
        dataType = _data;
        technology = _tech;
        wifiSSID  = _ssid;
        wifiRSSI = rssi;
        wifiSpeed = speed;
        isUserSaved = isSaved;
        fullStr = "";
        date = _date;
        dataTypeInt = _datatypeInt;
    }

    public void saveSigInfo(SharedPreferences pref) {

        // Appends to what is already stored, so each call adds one more record. fullStr then holds
        // the whole stored string, not just this record.
        String st = pref.getString(SIG_INFO_SAVED, "");
        st += time;
        st += CONST_STR_DELIMITER;
        st += longitude;
        st += CONST_STR_DELIMITER;
        st += latitude;
        st += CONST_STR_DELIMITER;
        st += location;
        st += CONST_STR_DELIMITER;
        st += operator;
        st += CONST_STR_DELIMITER;
        // A missing unit is written as "-85 ", and split reads it back as "-85" with an empty unit
        // because it drops trailing empty parts.
        st += power + " " + powerUnit;
        st += CONST_STR_DELIMITER;
        st += bars;
        st += CONST_STR_DELIMITER;
        st += dataType;
        st += CONST_STR_DELIMITER;
        st += wifiSSID;
        st += CONST_STR_DELIMITER;
        st += wifiRSSI;
        st += CONST_STR_DELIMITER;
        st += wifiSpeed;
        st += CONST_STR_DELIMITER;
        st += (isUserSaved == true ? "1" : "0");
        st += CONST_STR_DELIMITER;
        // technology is written at position 12, after the flag, which is not the order in which
        // the first constructor takes its arguments.
        st += technology;
        st += CONST_STR_DELIMITER;
        st += Long.toString(date);
        st += CONST_STR_DELIMITER;
        st += Integer.toString(dataTypeInt);
        st += CONST_ITEM_DELIMITER;

        fullStr = st;
        pref.edit().putString(SIG_INFO_SAVED, st).commit();

    }

    public SigInfo(String parsedItem) {

        // Expects at least 15 parts. Fewer parts throw ArrayIndexOutOfBoundsException, and
        // non-numeric parts 13 and 14 throw NumberFormatException.
        String[] items = parsedItem.split("###");

        time = items[0];
        longitude = items[1];
        latitude = items[2];
        location = items[3];
        operator = items[4];
        power = items[5].split(" ")[0];
        try {
            powerUnit = items[5].split(" ")[1];
        } catch (Exception e) {
            powerUnit = "";
        }
        bars = items[6];
        dataType = items[7];
        wifiSSID = items[8];
        wifiRSSI = items[9];
        wifiSpeed = items[10];
        // Any value other than "1" reads as auto-saved.
        isUserSaved = (items[11].equals("1") ? true : false);
        technology = items[12];
        date = Long.parseLong(items[13]);
        dataTypeInt = Integer.parseInt(items[14]);
    }
}
