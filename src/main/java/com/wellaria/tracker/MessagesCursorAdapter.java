package com.wellaria.tracker;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds rows of the messages table; the cursor must contain an _id column.
 */
public class MessagesCursorAdapter extends CursorAdapter {

    private static final Logger log = LoggerFactory.getLogger(MessagesCursorAdapter.class);

    public MessagesCursorAdapter(Context context, Cursor cursor) {
        // Flags 0 means the adapter does not requery or watch for data changes by itself.
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it, you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.messages_list_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The background is set on every call because recycled views keep the previous row's
        // color. Even positions get the Even color, odd positions the Odd color.
        View view = super.getView(position, convertView, parent);
        view.setBackgroundResource((position % 2) == 1 ? R.color.messagesListItemBgOdd : R.color.messagesListItemBgEven);
        return view;
    }

    // The bindView method is used to bind all data to a given view such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView tvText = (TextView)view.findViewById(R.id.messagesListItemText);
        TextView tvDateTime = (TextView)view.findViewById(R.id.messagesListItemDateTime);
        ImageView ivLocation = (ImageView)view.findViewById(R.id.messagesListItemLocation);
        // Extract properties from cursor
        String message = cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.MESSAGE_TEXT));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TIMESTAMP));

        // NULL marks rows saved before tz_offset_ms existed. Those rows are formatted with
        // TrackerUtils.formatDateTime, so the 0 here is never used for them.
        long tzOffsetMillis = cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TZ_OFFSET_MS)) ? 0 :
                cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TZ_OFFSET_MS));

        String dateTime = cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.TZ_OFFSET_MS)) ?
                TrackerUtils.formatDateTime(timestamp) :
                Message.formatDateTime(timestamp, tzOffsetMillis);

        // valueOf throws if the stored status is NULL or no longer names a LocationStatus
        // constant.
        LocationStatus locationStatus = LocationStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageEntry.LOCATION_STATUS)));
        tvText.setText(message);
        tvDateTime.setText(dateTime);
        ivLocation.setImageResource(LocationStatus.getImageResource(locationStatus));
    }
}
