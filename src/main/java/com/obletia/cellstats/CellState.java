package com.obletia.cellstats;

import android.telephony.CellLocation;

public final class CellState {
    
    public final CellInfo info = new CellInfo();
    CellLocation cellLocation;
    
    public final void setSignal(int asu)
    {
        // Resets the cell info before storing the new asu, so the reset cannot wipe the new value.
        // Repeating the same asu keeps the accumulated info.
        if (info.asu != asu) info.reset();
        info.asu = asu;
    }
    
    public static boolean isValidRssi(int dbm)
    {
        // Both bounds are exclusive, so only -159 to -2 dBm pass.
        return (dbm > -160 && dbm < -1);
    }    
    
}
