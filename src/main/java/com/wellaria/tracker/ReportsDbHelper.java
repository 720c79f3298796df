/*
 * Keeps outgoing reports in one SQLite table, keyed by destination, so they persist until they are
 * removed. queueReport stores a report template. getQueuedReport reads back the newest report for
 * a destination and frames it with its row id and a checksum. removeQueuedReport deletes a report
 * by id and destination once it has been handled. Every data method is synchronized on the helper,
 * so threads sharing one instance run them one at a time.
 */
package com.wellaria.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportsDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Reports-2.db";

    private static final Logger log = LoggerFactory.getLogger(ReportsDbHelper.class);

    /**
     * report_id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; report_status is never
     * written by this class.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE report_queue (" +
                    "  report_id INTEGER PRIMARY KEY," +
                    "  report_dest INTEGER," +
                    "  report_data BLOB," +
                    "  report_status INTEGER" +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS report_queue";


    public ReportsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public synchronized long queueReport(int dest, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("report_dest", dest);
        values.put("report_data", data);
        return getWritableDatabase().insert("report_queue", null, values);
    }

    /**
     * Orders by descending id with a limit of one, so the most recently queued report comes first;
     * returns null when the destination has no reports.
     */
    public synchronized QueuedReport getQueuedReport(int dest) {
        Cursor cursor = getReadableDatabase().query("report_queue",
                new String[]{"report_id", "report_data"},
                "report_dest = " + dest,
                null,
                null,
                null,
                "report_id desc",
                "1");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            long id = cursor.getLong(0);
            byte[] data = cursor.getBlob(1);
            cursor.close();

            String idStr = Long.toString(id);
            // The stored bytes are a format string whose placeholder receives the row id; then
            // "*", the checksum of that text and "!" are appended. Example: stored "REP,%s" with
            // id 42 gives "REP,42*", then the checksum and "!". The locale is fixed to US, so the
            // formatting does not depend on the device's locale.
            String report = String.format(Locale.US, new String(data, TrackerUtils.UTF_8), idStr);
            String message = report + "*" +
                    TrackerUtils.reportChecksum(report) + "!";
            log.debug("getQueuedReport(): " + message);
            return new QueuedReport(id, dest, message.getBytes(TrackerUtils.UTF_8), idStr.getBytes(TrackerUtils.UTF_8));
        }

        if (cursor != null)
            cursor.close();

        return null;
    }

    public synchronized int getQueuedReportCount(int dest) {
        // count(*) always yields one row, so the 0 fallback applies only when no cursor comes
        // back.
        Cursor c = getReadableDatabase().rawQuery("select count(*) from report_queue where report_dest = " + dest, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            int count = c.getInt(0);
            c.close();

            return count;
        }

        if (c != null)
            c.close();

        return 0;
    }

    public synchronized boolean removeQueuedReport(int dest, long id) {
        // Deletes only a row matching both the id and the destination, and reports success only
        // when exactly one row was removed.
        int n = getWritableDatabase().delete("report_queue", "report_id = " + id + " and report_dest = " + dest, null);
        if (n != 1) {
            log.error("removeQueuedReport(" + dest + ", " + id + "): removal failed");
            return false;
        }

        return true;
    }
}
