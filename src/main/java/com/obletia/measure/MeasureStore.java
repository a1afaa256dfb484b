/*
 * Keeps reports waiting for upload in an SQLite table of auto-numbered rows holding JSON text;
 * callers count the rows, fetch the oldest in batches and delete each row by its id. The database
 * opens once in the constructor, and every method checks db for null, so a store whose database
 * failed to open acts as empty and ignores deletes.
 */
package com.obletia.measure;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The reports waiting for upload, one JSON text per row of table MeasRecords. db stays null
 * when the database cannot be opened; the store is then empty.
 */
public final class MeasureStore extends SQLiteOpenHelper
{
    public SQLiteDatabase db;

    public MeasureStore(final Context context, final String filename)
    {
        // Schema version 1 with no cursor factory; onCreate builds the table the first time the
        // file is opened, and onUpgrade has nothing to migrate.
        super(context, filename, null, 1);

        try
        {
            this.db = getWritableDatabase();
        }
        catch(final Exception ex)
        {
            this.db = null;
        }
    }

    @Override public final void onCreate(final SQLiteDatabase database)
    {
        // AUTOINCREMENT keeps ids rising and never reuses them, so ordering by _id gives insertion
        // order.
        database.execSQL("CREATE TABLE MeasRecords (_id INTEGER PRIMARY KEY AUTOINCREMENT, JSON TEXT)");
    }

    @Override public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion)
    {
    }

    public final int count()
    {
        // The row count is narrowed from long to int.
        return db == null ? 0 : (int)DatabaseUtils.queryNumEntries(db, "MeasRecords");
    }

    /**
     * The oldest records first, at most max of them.
     */
    public final ArrayList<MeasureRecord> fetch(final int max)
    {
        final ArrayList<MeasureRecord> records = new ArrayList<MeasureRecord>();
        if(db == null)
            return records;

        // max goes in as a bound string parameter; max 50 on 120 rows returns the 50 rows with the
        // lowest ids.
        final Cursor cursor = db.rawQuery("SELECT _id, JSON FROM MeasRecords ORDER BY _id LIMIT ?",
            new String[] { String.valueOf(max) });
        try
        {
            while(cursor.moveToNext())
            {
                final MeasureRecord record = new MeasureRecord();
                record.id = cursor.getLong(0);
                record.json = cursor.getString(1);
                records.add(record);
            }
        }
        finally
        {
            cursor.close();
        }
        return records;
    }

    public final void delete(final MeasureRecord record)
    {
        // An id with no row deletes nothing.
        if(db != null)
            db.delete("MeasRecords", "_id=?", new String[] { String.valueOf(record.id) });
    }
}
