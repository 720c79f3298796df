/*
 * Keeps tracker messages in a local SQLite database with an outbox: the messages table holds every
 * saved message, and unsent_messages holds the ids of those not yet sent. saveMessage writes to
 * both tables, markMessageAsSent removes only the outbox entry, and the cursor methods read all
 * rows, the unsent ones, or one local day's. parseMessage turns a cursor row back into a Message,
 * filling in a timezone offset for rows from older schema versions. onUpgrade brings older files
 * up to version 5 step by step.
 */
package com.wellaria.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.provider.BaseColumns;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesDbHelper extends SQLiteOpenHelper {

    private static final Logger log = LoggerFactory.getLogger(MessagesDbHelper.class);

    /**
     * Raising this makes the platform call onUpgrade with the stored version, so each raise needs
     * a matching step there.
     */
    public static final int DATABASE_VERSION = 5;

    public static final String DATABASE_NAME = "Messages.db";

    public MessagesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is INTEGER PRIMARY KEY, so it is the SQLite rowid and db.insert returns it;
        // saveMessage stores that value in unsent_messages. onUpgrade also calls this after
        // renaming the old tables, so both table names must be free at that point.
        db.execSQL("CREATE TABLE " + MessageEntry.TABLE_NAME + " (" +
                "  " + MessageEntry._ID + " INTEGER PRIMARY KEY," +
                "  " + MessageEntry.TIMESTAMP + " INTEGER," +
                "  " + MessageEntry.TZ_OFFSET_MS + " INTEGER," +
                "  " + MessageEntry.MESSAGE_TEXT + " TEXT," +
                "  " + MessageEntry.LOCATION_STATUS + " TEXT," +
                "  " + MessageEntry.LOCATION_PROVIDER + " TEXT," +
                "  " + MessageEntry.LOCATION_LATITUDE + " REAL," +
                "  " + MessageEntry.LOCATION_LONGITUDE + " REAL," +
                "  " + MessageEntry.LOCATION_ALTITUDE + " REAL," +
                "  " + MessageEntry.LOCATION_SPEED + " REAL," +
                "  " + MessageEntry.LOCATION_BEARING + " REAL," +
                "  " + MessageEntry.LOCATION_ACCURACY + " REAL," +
                "  " + MessageEntry.LOCATION_TIMESTAMP + " INTEGER," +
                "  " + MessageEntry.LOCATION_ELAPSED_REALTIME + " INTEGER" +
                " )");

        // Holds only ids of rows in messages that are still to be sent.
        db.execSQL("CREATE TABLE " + UnsentMessageEntry.TABLE_NAME + " (" +
                "  " + UnsentMessageEntry._ID + " INTEGER PRIMARY KEY" +
                " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Runs on every upgrade; IF NOT EXISTS makes it do nothing when the table is already
            // there.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + UnsentMessageEntry.TABLE_NAME + " (" +
                    "  " + UnsentMessageEntry._ID + " INTEGER PRIMARY KEY" +
                    " ) ");

            // Each step is its own check, not else-if, so an upgrade from 2 to 5 runs all three in
            // order, while one from 4 runs only the last.
            if (oldVersion <= 2 && newVersion >= 3) {
                db.execSQL("ALTER TABLE " + MessageEntry.TABLE_NAME + " ADD COLUMN " +
                        MessageEntry.LOCATION_ELAPSED_REALTIME + " INTEGER");
            }

            if (oldVersion <= 3 && newVersion >= 4) {
                db.execSQL("ALTER TABLE " + MessageEntry.TABLE_NAME + " ADD COLUMN " +
                        MessageEntry.TZ_OFFSET_MS + " INTEGER");
            }

            // Before version 5 text had INTEGER affinity, which turned "007" into 7. SQLite cannot
            // change a column's type, so both tables are set aside, made anew and refilled.
            if (oldVersion <= 4 && newVersion >= 5) {
                // Columns are named on both sides of the copy, so values move by name into the new
                // layout, not by position.
                String columns = "_id, timestamp, tz_offset_ms, text, location_status, location_provider," +
                        " location_latitude, location_longitude, location_altitude, location_speed," +
                        " location_bearing, location_accuracy, location_timestamp, location_elapsed_realtime";
                db.execSQL("ALTER TABLE " + MessageEntry.TABLE_NAME + " RENAME TO old_messages");
                db.execSQL("ALTER TABLE " + UnsentMessageEntry.TABLE_NAME + " RENAME TO old_unsent_messages");
                // Renaming first frees the table names that onCreate uses again.
                onCreate(db);
                db.execSQL("INSERT INTO " + MessageEntry.TABLE_NAME + " (" + columns + ") SELECT " + columns +
                        " FROM old_messages");
                // No column list here: this relies on unsent_messages having only _id.
                db.execSQL("INSERT INTO " + UnsentMessageEntry.TABLE_NAME + " SELECT _id FROM old_unsent_messages");
                db.execSQL("DROP TABLE old_messages");
                db.execSQL("DROP TABLE old_unsent_messages");
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the database still opens even if a step
            // failed.
            log.error("onUpgrade()", ex);
        }
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default, which throws on a downgrade; the newer
     * schema is then used as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to do...
    }

    /**
     * Rows come in _id order; the caller owns the cursor and must close it.
     */
    public Cursor getAllMessagesCursor() {
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery("SELECT _id, timestamp, tz_offset_ms, text, location_status," +
                " location_provider, location_latitude, location_longitude, location_altitude," +
                " location_speed, location_bearing, location_accuracy, location_timestamp," +
                " location_elapsed_realtime FROM messages ORDER BY _id", null);
    }

    /**
     * Selects messages whose id is still listed in unsent_messages, in _id order.
     */
    public Cursor getUnsentMessagesCursor() {
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery("SELECT _id, timestamp, tz_offset_ms, text, location_status," +
                " location_provider, location_latitude, location_longitude, location_altitude," +
                " location_speed, location_bearing, location_accuracy, location_timestamp," +
                " location_elapsed_realtime FROM messages WHERE _id IN" +
                " (SELECT _id from " + UnsentMessageEntry.TABLE_NAME + ") ORDER BY _id", null);
    }

    /**
     * Returns null when no row has this id; the cursor is closed in finally even if parsing
     * throws.
     */
    public Message getMessage(long id) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT _id, timestamp, tz_offset_ms, text, location_status," +
                " location_provider, location_latitude, location_longitude, location_altitude," +
                " location_speed, location_bearing, location_accuracy, location_timestamp," +
                " location_elapsed_realtime FROM messages WHERE _id = " + id, null);

        log.debug("getMessage(" + id + "): cursor count: " + cursor.getCount());

        try {
            if (cursor.moveToNext())
                return parseMessage(cursor);
            else
                return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the current row of a cursor from one of the queries here. A null provider means no
     * location was saved, and the result then carries a Location with an empty provider rather
     * than null. Optional fields are set only when not null, because each setter also marks that
     * field as present.
     */
    public static Message parseMessage(Cursor cursor) {
        Location location;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_PROVIDER))) {
            location = new Location(cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_PROVIDER)));
            location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_LATITUDE)));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_LONGITUDE)));

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_ALTITUDE)))
                location.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_ALTITUDE)));

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_SPEED)))
                location.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_SPEED)));

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_BEARING)))
                location.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_BEARING)));

            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_ACCURACY)))
                location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_ACCURACY)));

            location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_TIMESTAMP)));

            // Elapsed realtime needs API 17 (JELLY_BEAN_MR1) or later, the same condition
            // saveMessage uses when writing it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_ELAPSED_REALTIME)))
                location.setElapsedRealtimeNanos(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_ELAPSED_REALTIME)));
        } else {
            location = new Location("");
        }

        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TIMESTAMP));
        log.debug("cursor.getLong(cursor.getColumnIndexOrThrow(\"tz_offset_ms\")): " + (cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TZ_OFFSET_MS)) ?
                TimeZone.getDefault().getOffset(timestamp) : cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TZ_OFFSET_MS))));

        // Rows written before version 4 have a null tz_offset_ms, so the device zone's offset at
        // that timestamp is used, daylight saving included; a zone at UTC+2 gives 7200000.
        // LocationStatus.valueOf needs the exact enum name that saveMessage stored.
        return new Message(
                cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry._ID)),
                timestamp,
                cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TZ_OFFSET_MS)) ?
                        TimeZone.getDefault().getOffset(timestamp) : cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TZ_OFFSET_MS)),
                cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.MESSAGE_TEXT)),
                LocationStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_STATUS))),
                location);
    }

    /**
     * Returns messages from local midnight of the given day up to, but not including, the next
     * local midnight.
     */
    public Cursor getMessagesCursor(Date date) {
        // The calendar uses the default time zone, so both bounds are local midnights.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Date selectedDate = calendar.getTime();
        long selectedDateTime = selectedDate.getTime();

        // A date at 15:30 becomes 00:00 of the same day, which is minTs.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long minTs = calendar.getTime().getTime();

        // Adding a calendar day rather than 24 hours keeps maxTs at midnight across a daylight
        // saving change, when the day lasts 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1); // here calendar is leading to next day - 1 day is added to calendar time

        long maxTs = calendar.getTime().getTime();

        log.debug("getMessagesCursor(" + TrackerUtils.formatDateTime(date.getTime()) + " / " + TrackerUtils.formatDateTime(selectedDateTime) + "): from "
                + TrackerUtils.formatDateTime(minTs) + " to " + TrackerUtils.formatDateTime(maxTs));

        SQLiteDatabase db = getReadableDatabase();

        // Both bounds are epoch milliseconds written into the SQL as numbers and compared with the
        // stored timestamp column.
        return db.rawQuery("SELECT _id, timestamp, tz_offset_ms, text, location_status," +
                " location_provider, location_latitude, location_longitude, location_altitude," +
                " location_speed, location_bearing, location_accuracy, location_timestamp," +
                " location_elapsed_realtime FROM messages WHERE timestamp >= " + minTs + " AND timestamp < " + maxTs + " " +
                " ORDER BY _id", null);
    }

    /**
     * Inserts the message, then its new id into unsent_messages, and returns that id. Being
     * synchronized, calls on the same helper run one at a time, so one call's two inserts never
     * interleave with another call's.
     */
    public synchronized long saveMessage(Message message) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MessageEntry.TIMESTAMP, message.timestamp);
        values.put(MessageEntry.TZ_OFFSET_MS, message.tzOffsetMillis);
        values.put(MessageEntry.MESSAGE_TEXT, message.text);
        // The enum name is stored so that parseMessage can read it back with valueOf.
        values.put(MessageEntry.LOCATION_STATUS, message.locationStatus.name());
        // With no location, every location column stays NULL, which parseMessage reads as no
        // location.
        if (message.location != null) {
            values.put(MessageEntry.LOCATION_PROVIDER, message.location.getProvider());
            values.put(MessageEntry.LOCATION_LATITUDE, message.location.getLatitude());
            values.put(MessageEntry.LOCATION_LONGITUDE, message.location.getLongitude());
            // Absent optional values stay NULL rather than 0, so a Location read back reports them
            // as absent.
            if (message.location.hasAltitude())
                values.put(MessageEntry.LOCATION_ALTITUDE, message.location.getAltitude());
            if (message.location.hasSpeed())
                values.put(MessageEntry.LOCATION_SPEED, message.location.getSpeed());
            if (message.location.hasBearing())
                values.put(MessageEntry.LOCATION_BEARING, message.location.getBearing());
            if (message.location.hasAccuracy())
                values.put(MessageEntry.LOCATION_ACCURACY, message.location.getAccuracy());
            values.put(MessageEntry.LOCATION_TIMESTAMP, message.location.getTime());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                values.put(MessageEntry.LOCATION_ELAPSED_REALTIME, message.location.getElapsedRealtimeNanos());
        }

        long messageId = db.insert(MessageEntry.TABLE_NAME, null, values);

        // The same ContentValues serves the second insert, so it is cleared first.
        values.clear();
        values.put(UnsentMessageEntry._ID, messageId);
        db.insert(UnsentMessageEntry.TABLE_NAME, null, values);

        return messageId;
    }

    /**
     * Removes only the outbox entry; the row in messages stays. It needs the database id in
     * message.id, as parseMessage sets it.
     */
    public void markMessageAsSent(Message message) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(UnsentMessageEntry.TABLE_NAME, BaseColumns._ID + " = " + message.id, null);
    }

    /* Inner class that defines the table contents */
    public static abstract class MessageEntry implements BaseColumns {
        /**
         * These names also appear as literals in the SELECT lists and the version 5 migration, so
         * renaming one means changing those too; _ID comes from BaseColumns.
         */
        public static final String TABLE_NAME = "messages";
        public static final String TIMESTAMP = "timestamp";
        public static final String TZ_OFFSET_MS = "tz_offset_ms";
        public static final String MESSAGE_TEXT = "text";
        public static final String LOCATION_STATUS = "location_status";
        public static final String LOCATION_PROVIDER = "location_provider";
        public static final String LOCATION_LATITUDE = "location_latitude";
        public static final String LOCATION_LONGITUDE = "location_longitude";
        public static final String LOCATION_ALTITUDE = "location_altitude"; // in meters
        public static final String LOCATION_SPEED = "location_speed"; // in meters/second
        public static final String LOCATION_BEARING = "location_bearing"; // in degrees
        public static final String LOCATION_ACCURACY = "location_accuracy"; // in meters
        public static final String LOCATION_TIMESTAMP = "location_timestamp";
        public static final String LOCATION_ELAPSED_REALTIME = "location_elapsed_realtime";
    }

    /**
     * Has only the _ID column from BaseColumns.
     */
    public static abstract class UnsentMessageEntry implements BaseColumns {
        public static final String TABLE_NAME = "unsent_messages";
    }

}
