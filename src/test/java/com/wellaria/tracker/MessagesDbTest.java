/*
 * Exercises MessagesDbHelper on a Robolectric SQLite database: messages are saved, read back
 * through cursors, marked sent, filtered by local calendar day and opened from older schema
 * versions. The read helper drains each cursor through parseMessage, so every assertion works on
 * Message objects. One test changes the default time zone, and restoreZone puts back the zone
 * captured when the test instance was built.
 */
package com.wellaria.tracker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.wellaria.tracker.TrackerTesting.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MessagesDbTest {
    /**
     * JUnit builds a fresh instance for every test, so this holds the default zone from before the
     * test body ran; restoreZone relies on that.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Parses every remaining row in cursor order and closes the cursor, so each call needs a fresh
     * cursor.
     */
    private static List<Message> read(Cursor cursor) {
        List<Message> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(MessagesDbHelper.parseMessage(cursor));
        }
        cursor.close();
        return list;
    }

    /** A message stays unsent until marked sent, and comes back with its text, status, zone offset and fix. */
    @Test
    public void unsentUntilMarkedSent() {
        MessagesDbHelper db = new MessagesDbHelper(app());
        Location fix = fix("gps", 48.137, 11.575, 5);
        fix.setAltitude(520);
        db.saveMessage(new Message(-1, 1000, 3600000, "with fix", LocationStatus.AVAILABLE, fix));
        db.saveMessage(new Message(-1, 2000, 3600000, "no fix", LocationStatus.OFF, null));
        List<Message> unsent = read(db.getUnsentMessagesCursor());
        assertEquals(2, unsent.size());
        Message m = unsent.get(0);
        assertEquals("with fix", m.text);
        assertEquals(LocationStatus.AVAILABLE, m.locationStatus);
        assertEquals(3600000, m.tzOffsetMillis);
        assertEquals(48.137, m.location.getLatitude(), 1e-9);
        assertEquals(5, m.location.getAccuracy(), 1e-6);
        assertEquals(520, m.location.getAltitude(), 1e-6);
        // Elapsed-realtime nanos must survive the round trip exactly, not only latitude, accuracy
        // and altitude.
        assertEquals(fix.getElapsedRealtimeNanos(), m.location.getElapsedRealtimeNanos());
        // No speed was set on the fix, so the restored location must not claim one.
        assertFalse(m.location.hasSpeed());
        // A message saved with a null fix still parses to a Location, whose provider reads back
        // empty.
        assertEquals("", unsent.get(1).location.getProvider());

        // Marking sent removes the message from the unsent cursor only; the all-messages cursor
        // still returns both rows.
        db.markMessageAsSent(m);
        assertEquals("no fix", read(db.getUnsentMessagesCursor()).get(0).text);
        assertEquals(2, read(db.getAllMessagesCursor()).size());

        // Leading zeros in "007" would be lost if the text were stored as a number.
        long id = db.saveMessage(new Message(-1, 3000, 0, "007", LocationStatus.OFF, null));
        assertEquals("007", db.getMessage(id).text);
    }

    /** getMessagesCursor holds the local calendar day of the date, also on a 23-hour day. */
    @Test
    public void messagesOfOneLocalDay() {
        // On the date set below, Berlin's clocks go forward, so its local day lasts 23 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        MessagesDbHelper db = new MessagesDbHelper(app());
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 31); // clocks go forward: 23 hours
        long midnight = day.getTimeInMillis();
        // Just before midnight, midnight, 22 h later (local 23:00, the last hour of the short day)
        // and 23.5 h later (local 00:30 next day); a fixed 24-hour window would wrongly include
        // the last.
        long[] times = {midnight - 1, midnight, midnight + 22 * 3600000L, midnight + 23 * 3600000L + 1800000};
        for (long t : times) {
            // The label counts minutes after midnight, so midnight + 22 h gives "at 1320".
            db.saveMessage(new Message(-1, t, 0, "at " + (t - midnight) / 60000, LocationStatus.OFF, null));
        }
        List<String> texts = new ArrayList<>();
        for (Message m : read(db.getMessagesCursor(new java.util.Date(midnight + 12 * 3600000L)))) {
            texts.add(m.text);
        }
        assertEquals(List.of("at 0", "at 1320"), texts);
    }

    /** Opening a database of version 2 or 3 adds the missing columns and the unsent table, and keeps texts as text. */
    @Test
    public void upgradeFromVersion2And3() {
        for (int version = 2; version <= 3; version++) {
            File file = app().getDatabasePath(MessagesDbHelper.DATABASE_NAME);
            file.getParentFile().mkdirs();
            // Deleting first drops the previous pass's file, so the helper opens the hand-built
            // old schema.
            app().deleteDatabase(MessagesDbHelper.DATABASE_NAME);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            // The old schema declares text as INTEGER, and only version 3 has
            // location_elapsed_realtime; neither version has an offset column or an unsent table.
            old.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, timestamp INTEGER, text INTEGER,"
                    + " location_status TEXT, location_provider TEXT, location_latitude REAL, location_longitude REAL,"
                    + " location_altitude REAL, location_speed REAL, location_bearing REAL, location_accuracy REAL,"
                    + " location_timestamp INTEGER" + (version == 3 ? ", location_elapsed_realtime INTEGER)" : ")"));
            old.execSQL("INSERT INTO messages (timestamp, text, location_status) VALUES (1000, 'old', 'OFF')");
            // The stored user version tells the helper which upgrade steps to run.
            old.setVersion(version);
            old.close();

            MessagesDbHelper db = new MessagesDbHelper(app());
            Location fix = fix("gps", 48.1, 11.5, 5);
            db.saveMessage(new Message(-1, 2000, 7200000, "new", LocationStatus.AVAILABLE, fix));
            List<Message> all = read(db.getAllMessagesCursor());
            // The old row had no offset, so it gets the default zone's offset at its own
            // timestamp, 1000 ms.
            assertEquals(TimeZone.getDefault().getOffset(1000), all.get(0).tzOffsetMillis);
            assertEquals(7200000, all.get(1).tzOffsetMillis);
            assertEquals(fix.getElapsedRealtimeNanos(), all.get(1).location.getElapsedRealtimeNanos());
            assertEquals("new", read(db.getUnsentMessagesCursor()).get(0).text);
            long id = db.saveMessage(new Message(-1, 3000, 0, "007", LocationStatus.OFF, null));
            assertEquals("007", db.getMessage(id).text);
            // Closing releases the file so the next pass can delete and recreate it.
            db.close();
        }
    }
}
