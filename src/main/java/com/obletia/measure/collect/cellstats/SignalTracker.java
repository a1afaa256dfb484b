package com.obletia.measure.collect.cellstats;

/**
 * Keeps the signal readings of the current radio generation.
 */
public final class SignalTracker
{
    public final SignalValues values = new SignalValues();

    /**
     * A different generation drops the readings of the previous one; the same generation keeps
     * them.
     */
    public final void setGeneration(final int generation)
    {
        if(values.generation != generation)
            values.reset();
        values.generation = generation;
    }

    /**
     * Ec/Io in tenths of a dB: -240 (-24 dB) up to -2 pass; -1 and above, the unknown markers,
     * do not.
     */
    public static boolean isValidEcio(final int ecio)
    {
        return (ecio >= -240) && (ecio < -1);
    }
}
