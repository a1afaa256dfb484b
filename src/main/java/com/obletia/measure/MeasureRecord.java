package com.obletia.measure;

/**
 * One stored report: its row id in MeasRecords and its JSON text.
 */
public final class MeasureRecord
{
    public long id;
    public String json;
}
