package oracle.idm.mobile.authenticator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * This entity is to store the senderId and registrationToken values for the corresponding senderId.
 */
public class SenderIdDb extends OMADb {

    private static final String TAG = SenderIdDb.class.getSimpleName();

    private static final String TABLE_SENDER_ID = "SenderId";
    private static final String SENDER_ID_SENDER_COL = "SenderId";
    private static final String SENDER_ID_REG_TOKEN_COL = "RegistrationToken";

    /**
     * @param context Database context.
     */
    public SenderIdDb(Context context) {
        super(context);
    }

    /**
     * The SenderId column is the primary key, so at most one row exists per sender id and a second
     * insert of the same id fails instead of adding a duplicate.
     */
    static String createTableStatement() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_SENDER_ID + " ("
                + SENDER_ID_SENDER_COL + " TEXT PRIMARY KEY, "
                + SENDER_ID_REG_TOKEN_COL + " TEXT )";
    }

    /**
     * Inserts a new row with the specified parameters in the given database.
     * @param db    Database to insert row.
     * @param senderId  Sender id.
     * @param regToken Registration token.
     * @return  row ID of the newly inserted row, or -1 if an error occurred
     */
    static int insertRow(SQLiteDatabase db, String senderId, String regToken) {
        int id;

        ContentValues values = new ContentValues();
        values.put(SENDER_ID_SENDER_COL, senderId);
        values.put(SENDER_ID_REG_TOKEN_COL, regToken);

        // SQLiteDatabase.insert returns a long row id; the cast to int keeps -1 as the error
        // marker but would truncate ids above Integer.MAX_VALUE.
        id = (int) db.insert(TABLE_SENDER_ID, null, values);

        if (id == -1) {
            //There was an error.
            Log.e(TAG, "New row could NOT be inserted.");
        }

        return id;
    }

    /**
     * Returns the registration token for given senderId.
     *
     * @param senderId senderId for which registration token is needed.
     * @return Registration token for given senderId.
     */
    public String getRegistrationToken(String senderId) {
        String token = null;
        Cursor cursor = null;

        // A null sender id returns null without querying, the same result as an id that has no
        // row.
        if (senderId == null) {
            return token;
        }

        try {
            String[] columns = { SENDER_ID_REG_TOKEN_COL };

            // The id is bound as a query argument rather than concatenated, so any characters in
            // the sender id are matched literally.
            String whereClause = SENDER_ID_SENDER_COL + "= ? ";
            String[] whereValues = { senderId };

            cursor = database.query(TABLE_SENDER_ID,
                    columns,
                    whereClause,
                    whereValues,
                    null,
                    null,
                    null);

            if (OMADb.isCursorEmpty(cursor)) {
                Log.d(TAG, "Could not find entry with senderId = " + senderId);
            } else {
                // Only the first row is read; the primary key guarantees there is at most one.
                cursor.moveToFirst();
                token = cursor.getString(0);
            }
        } finally {
            OMADb.closeCursor(cursor);
        }

        return token;
    }

    /**
     * Returns the senderIds of which registration token is null.
     *
     * @return senderIds without the registration Token.
     */
    public Set<String> getSenderIdsWithoutToken() {
        Set<String> senderIds;
        Cursor cursor = null;

        try {
            String[] columns = { SENDER_ID_SENDER_COL };
            // Matches rows whose token is SQL NULL, which is the state clearRegistrationTokens
            // leaves every row in; an empty-string token does not match.
            String whereClause = SENDER_ID_REG_TOKEN_COL + " IS NULL";

            cursor = database.query(TABLE_SENDER_ID,
                    columns,
                    whereClause,
                    null,
                    null,
                    null,
                    null);

            // Returns null, not an empty set, when no sender lacks a token, so callers must check
            // for both.
            if (OMADb.isCursorEmpty(cursor)) {
                return null;
            }

            cursor.moveToFirst();
            senderIds = new HashSet<>();
            while (!cursor.isAfterLast()) {
                senderIds.add(cursor.getString(0));
                cursor.moveToNext();
            }
        } finally {
            OMADb.closeCursor(cursor);
        }

        return senderIds;
    }

    /**
     * Stores the sender id and registration token in DB
     *
     * @param sender - Sender Id/project number by which notifications will be sent.
     * @param token  - Token received from respective GCM/FCM service.
     * @return - returns row id of the after insertion
     */
    public int saveEntry(String sender, String token) {
        // Inserts only; a sender id that already exists makes this return -1 without changing the
        // stored token.
        return insertRow(database, sender, token);
    }

    /**
     * This will check for availability of particular senderId in db
     *
     * @param senderId - The senderId to check for
     * @return true if sender id is available else it returns false.
     */
    public boolean hasSenderId(String senderId) {
        boolean found = false;
        Cursor cursor =  null;
        // Counts matching rows so the cursor always holds exactly one row, holding zero or one
        // because of the primary key.
        String sql = "select count(*) from SenderId where SenderId = ?";
        try {
            // String.valueOf turns a null id into the text "null", so a null argument is looked up
            // as that literal id.
            cursor = database.rawQuery(sql, new String[]{ String.valueOf(senderId) }, null);
            if (OMADb.isCursorEmpty(cursor)) {
                return found;
            }
            cursor.moveToFirst();
            // Compares against exactly 1, relying on the primary key to keep the count at 0 or 1.
            found = (cursor.getInt(0) == 1);
        } finally {
            OMADb.closeCursor(cursor);
        }
        return found;
    }

    /**
     * Clears the registrationToken column value for all rows.
     */
    public void clearRegistrationTokens() {
        ContentValues contentValues = new ContentValues();
        // Stores SQL NULL so every row is picked up again by getSenderIdsWithoutToken.
        contentValues.put(SENDER_ID_REG_TOKEN_COL, (String)null);
        // With no where clause every row is updated; update returns the number of rows changed.
        if (database.update(TABLE_SENDER_ID, contentValues, null, null) == -1) {
            Log.e(TAG, "No RegistrationTokens are updated");
        }
    }

    /**
     * Updates the registration token of given sender ids.
     *
     * @param senderId sender identifier
     * @param token    registration token for given sender id.
     */
    public void updateRegistrationToken(String senderId, String token) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SENDER_ID_REG_TOKEN_COL, token);
        String whereClause = SENDER_ID_SENDER_COL + " = ?";
        String[] whereArgs = new String[]{ senderId };
        // Updates only the matching row; an unknown sender id changes no rows rather than
        // inserting one.
        if (database.update(TABLE_SENDER_ID, contentValues, whereClause, whereArgs) == -1) {
            Log.e(TAG, "RegistrationToken is NOT updated");
        }
    }
}
