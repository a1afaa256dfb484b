package com.obletia.cellstats;

import android.telephony.CellLocation;

public final class CellState {
    
    public final CellInfo info = new CellInfo();
    CellLocation cellLocation;
    
    public final void setGeneration(int generation)
    {
        // Resets the cell info before storing the new generation, so the reset cannot wipe the new
        // value. Repeating the same generation keeps the accumulated info.
        if (info.generation != generation) info.reset();
        info.generation = generation;
    }
    
    public static boolean isValidRssi(int dbm)
    {
        // Both bounds are exclusive, so only -159 to -2 dBm pass.
        return (dbm > -160 && dbm < -1);
    }    
    
}
