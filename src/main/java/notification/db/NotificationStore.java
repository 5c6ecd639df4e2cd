/*
 * Stores push-notification records in an on-device SQLite table and maps each row to an
 * OMANotification. The constructor creates the table if it is missing, and after that callers
 * insert rows, update single rows by database id, look rows up by database id or request id, and
 * run pending/history tab queries, counts and bulk deletes. Inserts and most updates send a local
 * broadcast so listening screens can refresh. The lookup, insert and update methods are
 * synchronized on the instance; the delete, count, tab-query and where-clause helpers are not.
 */
package notification.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.db.OMADb;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.authenticator.ui.NotificationTabFragment;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.content.LocalBroadcastManager;
import logging.AppLogger;

/**
 * Database helper for notifications.
 */
public class NotificationStore extends OMADb implements BaseColumns {

    private static final String TAG = NotificationStore.class.getSimpleName();

    /**
     * Public column names, shared with code that builds its own projections, orderings or where
     * clauses against this table; renaming one changes the schema for new tables only.
     */
    public static final String TABLE_NAME = "notifications";
    public static final String USERNAME = "username";
    public static final String TITLE = "title";
    public static final String RECEIVED_TIME = "receivedTime";//NOSONAR The name of the column which holds the received time
    public static final String IP_ADDRESS = "ipAddress";
    public static final String RESOURCE = "resource";
    public static final String ACCOUNT_NAME = "accountName";
    public static final String PAYLOAD_REQ_ID = "payloadReqId";//NOSONAR The name of the column which holds the request id
    public static final String STATUS = "status";
    public static final String SERVER_TYPE = "serverType";//NOSONAR The name of the column which holds the server type
    public static final String BODY = "body";//NOSONAR The name of the column which holds the body of the push notification
    public static final String DEVICE_ID = "deviceId";
    public static final String TRANSACTION_TYPE = "transactionType";//NOSONAR The name of the column which holds the transaction type
    public static final String SOUND = "sound";
    public static final String COMPANY_NAME = "companyName";
    public static final String TENANT_NAME = "tenantName";
    public static final String DOMAIN_NAME = "domainName";
    public static final String NUMBER_MATCHING_ENABLED = "isNumberMatchingEnabled";
    public static final String LOGIN_URL = "loginURL";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final String ADDITIONAL_ATTRIBUTES = "additionalAttributes";
    public static final String OAM_ENCRYPTED_PAYLOAD = "oamEncryptedPayload";

    /**
     * Columns used only inside this class: written by insert, read by toNotification.
     */
    private static final String EXPIRY_DURATION = "expiryDuration";
    private static final String LOCATION = "location";
    private static final String BROWSER = "browser";

    /**
     * The CREATE TABLE statement uses IF NOT EXISTS, so running it on every construction is
     * harmless, and an already existing table keeps its current columns.
     */
    public NotificationStore(Context context) {
        super(context);
        database.execSQL(createTableSql());
    }

    /**
     * Converts a database cursor to an {@link OMANotification}.
     */
    private OMANotification toNotification(Cursor cursor) {
        // The row must hold a server type that matches an enum constant; valueOf throws on null or
        // unknown text, and the column's default is the OAM constant for rows inserted without
        // one.
        OMANotification.ServerType serverType = OMANotification.ServerType.valueOf(cursor.getString(cursor.getColumnIndex(SERVER_TYPE)));
        OMANotification notification = new OMANotification(serverType);
        notification.setUsername(cursor.getString(cursor.getColumnIndex(USERNAME)));
        notification.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
        notification.setIpAddress(cursor.getString(cursor.getColumnIndex(IP_ADDRESS)));
        notification.setReceivedTime(cursor.getLong(cursor.getColumnIndex(RECEIVED_TIME)));

        // Like the server type, the status text must match an enum constant or valueOf throws, so
        // every row needs a stored status.
        notification.setStatus(OMAConstants.NotificationStatus.valueOf(cursor.getString(cursor.getColumnIndex(STATUS))));
        notification.setResource(cursor.getString(cursor.getColumnIndex(RESOURCE)));
        notification.setAccountName(cursor.getString(cursor.getColumnIndex(ACCOUNT_NAME)));
        // The cursor must have been queried with every column (a null projection), because
        // getColumnIndex returns -1 for a column that is not in the result.
        notification.setNotificationId(cursor.getInt(cursor.getColumnIndex(_ID)));
        notification.setRequestId(cursor.getString(cursor.getColumnIndex(PAYLOAD_REQ_ID)));
        notification.setDeviceId(cursor.getString(cursor.getColumnIndex(DEVICE_ID)));

        // An empty or null transaction type leaves the notification's type unset rather than
        // failing in valueOf.
        String transactionType = cursor.getString(cursor.getColumnIndex(TRANSACTION_TYPE));
        if (!TextUtils.isEmpty(transactionType)) {
            notification.setTransactionType(OMANotification.TransactionType.valueOf(transactionType));
        }

        String body = cursor.getString(cursor.getColumnIndex(BODY));
        // Rows whose type is not TRANSACTION, including rows whose type was left unset above, get
        // a formatted default body when none is stored, with the resource as the first argument
        // and the username as the second.
        if (notification.getTransactionType() != OMANotification.TransactionType.TRANSACTION && TextUtils.isEmpty(body)) {
            body = MessageFormat.format(context.getString(R.string.default_notification_body), notification.getResource(), notification.getUsername());
        }
        notification.setBody(body);
        notification.setContextId(cursor.getString(cursor.getColumnIndex(NOTIFICATION_TYPE)));

        notification.setExpiryDuration(cursor.getLong(cursor.getColumnIndex(EXPIRY_DURATION)));
        notification.setSound(cursor.getString(cursor.getColumnIndex(SOUND)));
        notification.setCompanyName(cursor.getString(cursor.getColumnIndex(COMPANY_NAME)));

        notification.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
        notification.setBrowser(cursor.getString(cursor.getColumnIndex(BROWSER)));

        notification.setTenantName(cursor.getString(cursor.getColumnIndex(TENANT_NAME)));
        notification.setDomainName(cursor.getString(cursor.getColumnIndex(DOMAIN_NAME)));
        // Stored as an integer, so only the value 1 means enabled; a NULL column reads as 0 and
        // gives false.
        notification.setNumberMatchingEnabled(cursor.getInt(cursor.getColumnIndex(NUMBER_MATCHING_ENABLED)) == 1);

        notification.setLoginUrl(cursor.getString(cursor.getColumnIndex(LOGIN_URL)));

        // Malformed JSON is logged and skipped, so the notification is still returned without
        // additional attributes.
        String additionalAttributes = cursor.getString(cursor.getColumnIndex(ADDITIONAL_ATTRIBUTES));
        if (!TextUtils.isEmpty(additionalAttributes)) {
            try {
                notification.setAdditionalAttributes(new JSONObject(additionalAttributes));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        notification.setOamEncryptedPayload(cursor.getString(cursor.getColumnIndex(OAM_ENCRYPTED_PAYLOAD)));

        AppLogger.debug(TAG, "Notification retrieved from DB: " + notification.toString());
        return notification;
    }

    /**
     * @return The SQL used to create the notification table.
     */
    public static String createTableSql() {
        // Request ids are UNIQUE, so a second insert with the same request id is rejected. The
        // TEXT defaults fill the server type, transaction type and notification type when insert
        // leaves those columns out.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                USERNAME + " TEXT, " +
                TITLE + " TEXT, " +
                RECEIVED_TIME + " TEXT, " +
                IP_ADDRESS + " TEXT, " +
                RESOURCE + " TEXT, " +
                ACCOUNT_NAME + " TEXT, " +
                PAYLOAD_REQ_ID + " TEXT UNIQUE, " +
                STATUS + " TEXT, " +
                SERVER_TYPE + " TEXT DEFAULT '" + OMANotification.ServerType.OAM.toString() + "', " +
                BODY + " TEXT, " +
                DEVICE_ID + " TEXT, " +
                TRANSACTION_TYPE + " TEXT DEFAULT '" + OMANotification.TransactionType.LOGIN.toString() + "', " +
                EXPIRY_DURATION + " INTEGER, " +
                SOUND + " TEXT, " +
                COMPANY_NAME + " TEXT, " +
                LOCATION + " TEXT, " +
                BROWSER + " TEXT, " +
                TENANT_NAME + " TEXT, " +
                DOMAIN_NAME + " TEXT, " +
                NUMBER_MATCHING_ENABLED + " INTEGER, " +
                LOGIN_URL + " TEXT, " +
                NOTIFICATION_TYPE + " TEXT DEFAULT 'PUSH', " +
                ADDITIONAL_ATTRIBUTES + " TEXT, " +
                OAM_ENCRYPTED_PAYLOAD + " TEXT" +
                ")";
    }

    /**
     * Prepares a query based on the specified database id.
     *
     * @param id The database id.
     * @return A database query.
     */
    private Cursor queryById(int id) {
        // The id is an int, so concatenating it straight into the selection cannot inject quotes.
        return database.query(TABLE_NAME, null, _ID + "=" + id, null, null, null, null);
    }

    /**
     * Prepares a query based on the specified request id.
     *
     * @param requestId The request id.
     * @return A database query.
     */
    private Cursor queryByPayloadReqId(String requestId) {
        // String.valueOf turns a null request id into the text null, so a null argument matches
        // the literal string rather than a NULL column; sqlEscapeString quotes the value and
        // doubles embedded quotes.
        String where = PAYLOAD_REQ_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(requestId));
        return database.query(TABLE_NAME, null, where, null, null, null, null);
    }

    /**
     * @param id The database id.
     * @return The SQL used to filter for a specific notification.
     */
    private static String idWhereClause(int id) {
        // Shared by the update methods to target one row by primary key.
        return _ID + " = " + id;
    }

    /**
     * @param accountName The account name.
     * @return the SQL used to filter for a specific account name.
     */
    public static String accountNameWhereClause(String accountName) {
        // Quotes and escapes the name, so an account name of a'b becomes accountName = 'a''b'.
        return ACCOUNT_NAME + " = " + DatabaseUtils.sqlEscapeString(accountName);
    }

    /**
     * Deletes all notifications that are not pending.
     */
    public void deleteNonPending() {
        // In SQL a NULL status makes this comparison NULL, not true, so rows with no status are
        // kept as well as pending ones.
        String where = STATUS + "!=?";
        String[] whereArgs = {OMAConstants.NotificationStatus.PENDING.toString()};
        database.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * Deletes all pending notifications that are not enrollments.
     */
    public void deleteNonEnrollmentPending() {
        // Enrollment requests survive this delete even when pending, as do rows of any type that
        // are no longer pending.
        String where = TRANSACTION_TYPE + "!=? AND "+STATUS + "=?";
        String[] whereArgs = {OMANotification.TransactionType.ENROLLMENT.toString(),OMAConstants.NotificationStatus.PENDING.toString()};
        database.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * @return The number of pending notifications that are not enrollments.
     */
    public int countPending() {
        int count = 0;
        // Matches the same rows as the PENDING tab in queryTab, so this count agrees with that
        // list.
        String sql = "select count(*) from " + TABLE_NAME + " where " + STATUS + " = '" + OMAConstants.NotificationStatus.PENDING.toString() + "' AND "+TRANSACTION_TYPE+ "!= '"+ OMANotification.TransactionType.ENROLLMENT.toString()+"'";
        Cursor cursor = database.rawQuery(sql, null, null);
        // A count query always returns one row, so the value from the first row is the result.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Finds a notification by database id.
     *
     * @param id The database id.
     * @return The notification, or null.
     */
    public synchronized OMANotification getById(int id) {
        OMANotification notification = null;
        Cursor cursor = queryById(id);
        try {
            // Only the first matching row is mapped; ids are primary keys, so at most one can
            // match.
            if (!OMADb.isCursorEmpty(cursor)) {
            cursor.moveToFirst();
            notification = toNotification(cursor);
        }
        } finally {
            OMADb.closeCursor(cursor);
        }
        return notification;
    }

    /**
     * Finds a notification by request id.
     *
     * @param requestId The request id.
     * @return The notification, or null.
     */
    public synchronized OMANotification getByPayloadReqId(String requestId) {
        OMANotification notification = null;
        Cursor cursor = queryByPayloadReqId(requestId);
        try {
            // The UNIQUE constraint on request ids means at most one row can match here.
            if (!OMADb.isCursorEmpty(cursor)) {
                cursor.moveToFirst();
                notification = toNotification(cursor);
            }
        } finally {
            OMADb.closeCursor(cursor);
        }
        return notification;
    }

    /**
     * Query mechanism for the notification tab fragments to fetch data
     *
     * @param columns The columns to be fetched
     * @param orderBy the order by clause
     * @param tabType the tab type
     * @return the cursor object
     */
    public Cursor queryTab(String[] columns, String orderBy, NotificationTabFragment.TabType tabType) {
        String selection;
        if (tabType == NotificationTabFragment.TabType.PENDING) {
            selection = TRANSACTION_TYPE + "!=? AND " + STATUS + "=?";
        }
        else {
            selection = TRANSACTION_TYPE + "!=? AND " + STATUS + "!=?";
        }
        // Both tab selections take the same two arguments in the same order: the enrollment type
        // to exclude and the pending status to match or exclude.
        String[] selectionArgs = {OMANotification.TransactionType.ENROLLMENT.toString(), OMAConstants.NotificationStatus.PENDING.toString()};
        return database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Finds notifications by database ids.
     *
     * @param ids The set of database ids.
     * @return The notifications.
     */
    public synchronized Set<OMANotification> getByIds(Set<String> ids) {
        // Each id is followed by a comma and the last comma is removed below, so ids 3 and 7 give
        // the selection _id IN (3,7,). after trimming _id IN (3,7). The set must not be empty,
        // because deleteCharAt(-1) then throws.
        StringBuilder idsCommaSeparated = new StringBuilder();
        for (String id : ids) {
            idsCommaSeparated.append(id).append(",");
        }
        Set<OMANotification> notifications = new HashSet<OMANotification>();
        // The ids go into the SQL unquoted, so each string must be numeric text for the IN list to
        // parse.
        Cursor cursor = database.query(TABLE_NAME, null, _ID + " IN (" + idsCommaSeparated.deleteCharAt(idsCommaSeparated.length() - 1).toString() + ")", null, null, null, null);
        try {
            if (!OMADb.isCursorEmpty(cursor)) {
                cursor.moveToFirst();
                // Rows are collected into a HashSet, so order is lost and the result's size
                // depends on OMANotification's equality rules.
                while (!cursor.isAfterLast()) {
                    notifications.add(toNotification(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            OMADb.closeCursor(cursor);
        }
        return notifications;
    }

    /**
     * Inserts a notification.
     *
     * @param notification The notification.
     * @return The database id, or -1 if it could not be stored.
     */
    public synchronized int insert(OMANotification notification) {
        ContentValues values = new ContentValues();
        values.put(USERNAME, notification.getUsername());
        values.put(TITLE, notification.getTitle());
        // The status must be set before insert, because toString is called on it here.
        values.put(STATUS, notification.getStatus().toString());
        values.put(RECEIVED_TIME, notification.getReceivedTime());
        values.put(IP_ADDRESS, notification.getIpAddress());
        values.put(RESOURCE, notification.getResource());
        values.put(ACCOUNT_NAME, notification.getAccountName());
        values.put(PAYLOAD_REQ_ID, notification.getRequestId());
        values.put(SERVER_TYPE, notification.getServerType().toString());
        values.put(BODY, notification.getBody());
        values.put(DEVICE_ID, notification.getDeviceId());
        // Leaving the column out when the type is null lets the column default apply, so a stored
        // row never holds a NULL transaction type from this path.
        if (notification.getTransactionType() != null) {
            values.put(TRANSACTION_TYPE, notification.getTransactionType().name());
        }
        values.put(NOTIFICATION_TYPE, notification.getContextId());
        values.put(EXPIRY_DURATION, notification.getExpiryDuration());
        values.put(SOUND, notification.getSound());
        values.put(COMPANY_NAME, notification.getCompanyName());

        String tenantName = notification.getTenantName();
        String domainName = notification.getDomainName();
        // Tenant, domain and number matching are stored together only when both tenant and domain
        // are present; otherwise all three stay NULL, and number matching later reads as false.
        if (tenantName != null && domainName != null) {
            values.put(TENANT_NAME, tenantName);
            values.put(DOMAIN_NAME, domainName);
            values.put(NUMBER_MATCHING_ENABLED, notification.getNumberMatchingEnabled());
        }

        // A null login URL is left out so the column stays NULL.
        String loginUrl = notification.getLoginUrl();
        if (loginUrl != null) {
            values.put(LOGIN_URL, loginUrl);
        }

        values.put(LOCATION, notification.getLocation());
        values.put(BROWSER, notification.getBrowser());
        if (notification.getAdditionalAttributes() != null) {
            values.put(ADDITIONAL_ATTRIBUTES, notification.getAdditionalAttributes().toString());
        }
        values.put(OAM_ENCRYPTED_PAYLOAD, notification.getOamEncryptedPayload());

        // SQLiteDatabase.insert returns -1 on failure, including a duplicate request id rejected
        // by the UNIQUE constraint, and the long row id is narrowed to int.
        int rowId = (int) database.insert(TABLE_NAME, null, values);
        if (rowId == -1) {
            AppLogger.error(TAG, "Notification details could NOT be stored.");
        }
        else {
            AppLogger.debug(TAG, "Notification details stored in db: id = " + rowId);
            // Listeners are told about the new row only when the insert succeeded.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.db.action.NOTIFICATION_CHANGE"));
        }
        return rowId;
    }

    /***
     * Replaces the notification attributes
     * @param notificationId the notification DB record number
     * @param notification the notification payload
     */
    public synchronized void updateDetails(int notificationId, OMANotification notification) {
        ContentValues values = new ContentValues();
        values.put(USERNAME, notification.getUsername());
        values.put(PAYLOAD_REQ_ID, notification.getRequestId());
        values.put(RESOURCE, notification.getResource());
        values.put(IP_ADDRESS, notification.getIpAddress());
        values.put(BODY, notification.getBody());
        values.put(ACCOUNT_NAME, notification.getAccountName());
        // The encrypted payload is cleared to an empty string as the other fields are replaced, so
        // later reads see no payload for this row.
        values.put(OAM_ENCRYPTED_PAYLOAD, "");

        // Only the listed columns change; status, type, timestamps and the other fields keep their
        // stored values.
        int rowsUpdated = database.update(TABLE_NAME, values, idWhereClause(notificationId), null);
        if (rowsUpdated > 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.db.action.NOTIFICATION_CHANGE"));
        } else {
            Log.e(TAG, "Notification id: " + notificationId + " could not be updated");
        }
    }

    /**
     * Updates the notification type
     * @param notificationId the notification DB number
     * @param notificationType the new notification type
     */
    public synchronized void updateType(int notificationId, String notificationType) {
        ContentValues values = new ContentValues();
        // Unlike the other update methods, this one sends no change broadcast, so a listening
        // screen is not told about the new type.
        values.put(NOTIFICATION_TYPE, notificationType);
        int rowsUpdated = database.update(TABLE_NAME, values, idWhereClause(notificationId), null);
        if (rowsUpdated > 0) {
            Log.d(TAG, "Notification id: " + notificationId + " Notification type updated: "+notificationType);
        } else {
            Log.e(TAG, "Notification id: " + notificationId + " could not be updated");
        }
    }

    /**
     * Updates the status.
     *
     * @param id     The id of the notification to update.
     * @param status The new status.
     */
    public synchronized void updateStatus(int id, OMAConstants.NotificationStatus status) {
        ContentValues values = new ContentValues();
        // The new status decides which tab query and which bulk delete will match the row from now
        // on.
        values.put(STATUS, status.toString());
        int rowsUpdated = database.update(TABLE_NAME, values, idWhereClause(id), null);
        if (rowsUpdated > 0) {
            Log.d(TAG, "Notification id: " + id + " Status: " + status.toString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.db.action.NOTIFICATION_CHANGE"));
        } else {
            Log.e(TAG, "Notification id: " + id + " could not be updated");
        }
    }
}
