package com.obletia.cellstats;

/**
 * Identity of the serving cell. The radio generation (1 GSM, 2 UMTS, 3 LTE) says how the ids are
 * read; Integer.MAX_VALUE marks an unknown field.
 */
public final class CellInfo {

    public int generation = Integer.MAX_VALUE;
    public int cid, rnc, enb, lac, tac, psc, pci;

    public CellInfo() {
        reset();
    }

    /**
     * Clears the ids but keeps the generation, so the generation set before a reset still applies.
     */
    public final void reset() {
        cid = rnc = enb = Integer.MAX_VALUE;
        lac = tac = Integer.MAX_VALUE;
        psc = pci = Integer.MAX_VALUE;
    }

    public final boolean isGsm() {
        return generation == 1;
    }

    public final boolean isUmts() {
        return generation == 2;
    }

    public final boolean isLte() {
        return generation == 3;
    }
}
