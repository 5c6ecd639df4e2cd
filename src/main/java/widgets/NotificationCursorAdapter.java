/*
 * Binds rows of a notification cursor to the platform's two-line list item. newView inflates a
 * row, and bindView fills it for each row the list shows, including views the list reuses. The
 * first line is the title. The second line joins the user, the formatted time and a localized
 * status with middle dots.
 */
package widgets;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import oracle.idm.mobile.authenticator.R;

/**
 * Lists notifications: the title, then the user, the time received and the status.
 * The cursor holds the columns title, username, receivedTime (epoch millis) and status.
 */
public class NotificationCursorAdapter extends CursorAdapter {

    /**
     * As with any CursorAdapter, the cursor must also have an _id column.
     */
    public NotificationCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the view to the parent itself.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a named column is missing from
     * the cursor.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // The epoch millis are formatted in the default locale's date and time style.
        String time = DateFormat.getDateTimeInstance()
                .format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("receivedTime"))));
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                cursor.getString(cursor.getColumnIndexOrThrow("username")) + " · " + time + " · "
                        + statusText(context, cursor.getString(cursor.getColumnIndexOrThrow("status"))));
    }

    private static String statusText(Context context, String status) {
        // ACCEPTED shows the approved string and REJECTED shows the denied one. Any other status
        // is shown as stored, and a null status as an empty string.
        if ("PENDING".equals(status)) {
            return context.getString(R.string.pending);
        } else if ("ACCEPTED".equals(status)) {
            return context.getString(R.string.approved);
        } else if ("REJECTED".equals(status)) {
            return context.getString(R.string.denied);
        } else if ("EXPIRED".equals(status)) {
            return context.getString(R.string.expired);
        }
        return status == null ? "" : status;
    }
}
