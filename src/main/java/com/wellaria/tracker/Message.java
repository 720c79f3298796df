/*
 * One message as kept in the database: row id, timestamp in epoch milliseconds, the timezone
 * offset for it, text, location status and location. Its time is shown in its own offset, not the
 * device zone, and equality looks only at time and text.
 */
package com.wellaria.tracker;

import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class Message {
    public long id;
    public long timestamp;
    public long tzOffsetMillis;
    public String text;
    public LocationStatus locationStatus;
    public Location location;

    public Message(long id, long timestamp, long tzOffsetMillis, String text, LocationStatus locationStatus, Location location) {
        this.id = id;
        this.timestamp = timestamp;
        this.tzOffsetMillis = tzOffsetMillis;
        this.text = text;
        this.locationStatus = locationStatus;
        this.location = location;
    }

    /**
     * Formats in UTC after adding the offset, so the result shows the wall-clock time of the
     * offset's zone whatever the device zone is; timestamp 0 with offset 3600000 gives 01:00:00,
     * then the locale's short date for 1 Jan 1970.
     */
    public static String formatDateTime(long timestamp, long tzOffsetMillis) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        dateFormat.setTimeZone(tz);

        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        timeFormat.setTimeZone(tz);

        long tsWithOffset = timestamp + tzOffsetMillis;

        return timeFormat.format(tsWithOffset) + "  |  " + dateFormat.format(tsWithOffset);
    }

    public String formatDateTime() { // uses the message's own timezone offset instead of the default timezone
        return formatDateTime(timestamp, tzOffsetMillis);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof Message))
            return false;

        Message msg = (Message)obj;

        // Id, offset, status and location are ignored, so two rows with the same time and text are
        // equal.
        return timestamp == msg.timestamp && text.equals(msg.text);
    }

}
