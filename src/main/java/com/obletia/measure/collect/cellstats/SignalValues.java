package com.obletia.measure.collect.cellstats;

/**
 * The last signal readings of the serving radio. generation is 1 for GSM, 2 for WCDMA and 3 for
 * LTE; Integer.MAX_VALUE marks an unknown generation or reading.
 */
public final class SignalValues
{
    int generation = Integer.MAX_VALUE;
    public int gsmRssi, gsmBer;
    public int wcdmaRssi, wcdmaEcio;
    public int lteRsrp, lteRsrq, lteCqi, lteRssnr;

    public SignalValues()
    {
        reset();
    }

    final void reset()
    {
        gsmRssi = gsmBer = Integer.MAX_VALUE;
        wcdmaRssi = wcdmaEcio = Integer.MAX_VALUE;
        lteRsrp = lteRsrq = lteCqi = lteRssnr = Integer.MAX_VALUE;
    }

    public final boolean isGsm() { return generation == 1; }

    public final boolean isWcdma() { return generation == 2; }

    public final boolean isLte() { return generation == 3; }
}
