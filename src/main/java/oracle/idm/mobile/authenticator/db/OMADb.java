/*
 * Provides the base for the app's SQLite store: a nested SQLiteOpenHelper opens "OMADb.db" at
 * schema version 10 and its onUpgrade runs every migration step from the stored version up to 10.
 * The constructor builds the helper and opens a writable database, retrying up to three times, and
 * that open is what triggers onCreate or onUpgrade. The version 4 step re-encrypts account keys
 * and records each account that fails in the "update7To8FailedAccounts" preference list.
 * retryFailedAccountMigrations walks that list later to retry those accounts, and clear resets it
 * and drops any leftover "accountsold" table. Subclasses share the context, database and helper
 * fields.
 */
package oracle.idm.mobile.authenticator.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashSet;

import app.localauth.LocalAuthCrypto;
import notification.db.NotificationStore;
import notification.push.PushRegistrationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration;
import oracle.idm.mobile.crypto.CryptoException;
import oracle.idm.mobile.crypto.OMKeyManagerException;

/**
 * Class to store challenges and accounts for the user.
 */
public abstract class OMADb {

	/**
	 * Unchecked wrapper thrown by openDatabase when all three attempts fail, carrying the last
	 * SQLiteException as its cause.
	 */
	private static class OMADbException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public OMADbException(String detailMessage, Exception cause) {
			super(detailMessage, cause);
		}
	}

	/**
	 * Closes only a non-null cursor that is still open, so it can run in finally blocks whatever
	 * state the query left behind.
	 */
	protected static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}


	/**
	 * Treats a null cursor the same as one with zero rows, so callers can test both cases with one
	 * check.
	 */
	protected static boolean isCursorEmpty(Cursor cursor) {
		return (cursor == null || cursor.getCount() == 0);
	}

	/**
	 * Shared with subclasses; database is assigned once in the constructor from openDatabase.
	 */
	protected Context context;
	protected SQLiteDatabase database;
	protected DbHelper dbHelper;


	/**
	 * Null until the first getCryptoStore call creates it.
	 */
	private LocalAuthCrypto cryptoStore;

	/**
	 * Opens the database file, runs the step-by-step schema migrations, and holds the retry and
	 * wipe logic for accounts whose keys failed re-encryption.
	 */
	private static class DbHelper extends SQLiteOpenHelper {


		private static final String logTag = DbHelper.class.getName();

		private Context context;

		/**
		 * Version 10 is the target schema; when the stored file is older, the first
		 * getWritableDatabase call runs onUpgrade with the stored version and 10.
		 */
		public DbHelper(Context context) {
			super(context, "OMADb.db", null,
					10);

			this.context = context;

		}

		/**
		 * Rewrites each account name from a bare username to "username:serviceName", and the
		 * matching notifications accountName the same way. The notifications query only checks
		 * whether that table has rows; if it fails, the error is logged, its cursor stays null and
		 * only accounts are updated.
		 */
		private void migrateNotificationAccountNames(SQLiteDatabase db) {

			final String[] notificationProjection = {"accountName"};
			final String[] accountProjection = {"name", "serviceName"};
			Cursor notificationCursor = null;
			Cursor cursor = null;
			try {
				try {

					notificationCursor = db.query("notifications",
							notificationProjection,
							null,
							null,
							null,
							null,
							null);
				} catch (Exception e) {
					Log.e(logTag, e.getMessage());
				}

				try {

					cursor = db.query("accounts",
							accountProjection,
							null,
							null,
							null,
							null,
							null);
					int usernameColumn = cursor.getColumnIndex("name");
					int serviceNameColumn = cursor.getColumnIndex("serviceName");

					if (cursor != null && !isCursorEmpty(cursor)) {

						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String username = cursor.getString(usernameColumn);
							String serviceName = cursor.getString(serviceNameColumn);

							// A service name equal to the localized resource string becomes
							// "Oracle" before the name is built, so username "jdoe" is stored as
							// "jdoe:Oracle".
							if (!TextUtils.isEmpty(serviceName) &&
									serviceName.equalsIgnoreCase(context.getString(R.string.mfa_ver3_null_service_name))) {
								serviceName = "Oracle";
							}
							// Notifications are updated only when the table held at least one row
							// at query time.
							if (notificationCursor != null && notificationCursor.getCount() > 0) {

								ContentValues values = new ContentValues();
								values.put("accountName", username + ":" + serviceName);

								db.update("notifications", values, NotificationStore.accountNameWhereClause(username), null);
							}

							ContentValues values = new ContentValues();
							values.put("name", username + ":" + serviceName);
							values.put("serviceName", serviceName);

							// Rows are matched on the old bare username; the name column then gets
							// the composite value and serviceName the normalized one.
							db.update("accounts", values, AccountDb.whereEquals("name", username), null);

							cursor.moveToNext();
						}

					}
				} catch (Exception e) {
					// An exception here is logged and ends the loop; rows already updated keep
					// their new values.
					Log.e(logTag, e.getMessage());
				}

			} finally {
				closeCursor(cursor);
				closeCursor(notificationCursor);
			}
		}

		/**
		 * Upgrades the accounts table to support MFA.
		 *
		 * @param db this is the DB
		 */
		private void migrateToMfa(SQLiteDatabase db) {

			// The order matters: splitAccountNames fills the username column of the old table,
			// migrateAccountsTable copies that column into the new table's name column, and all
			// later steps work on the new table.
			Log.v(logTag, "upgradeToSupportMFA");
			splitAccountNames(db);
			migrateAccountsTable(db);
			migrateOrdinalPositions(db);
			migrateAccountKeys(db);
			migrateSettingsToAccounts(db);
			migrateNotificationStatus(db);
			resetSyncState(db);
			migrateAccountSettingTypes(db);
			OMAApplication.getInstance().setUpgraded(true);
			OMAApplication.getInstance().setRegistrationTokenRefreshRequired(true);


			// The renamed old table is dropped only when MFAUtility reports no failed accounts;
			// otherwise it stays until wipe drops it.
			if (!MFAUtility.hasFailedUpdate7To8Accounts()) {
				dropOldAccountsTable(db);
			}
		}

		/**
		 * Marks all accounts as not synced with the server.
		 *
		 * @param db the database instance
		 */
		private void resetSyncState(SQLiteDatabase db) {
			// A null where clause matches every row, so every account gets syncedWithServer 0; the
			// count is only logged.
			ContentValues values = new ContentValues();
			values.put("syncedWithServer", 0);
			int updated = db.update("accounts", values, null, null);
			Log.d(logTag, "resetAccountsSyncState updated: " + updated);
		}

		/**
		 * Adds a column to a table.
		 *
		 * @param db         the db
		 * @param tableName  the name of the table
		 * @param columnName the column name
		 */
		private void addColumn(SQLiteDatabase db, String tableName,
							   String columnName) {
			// The column argument carries its type, so "otpLength INTEGER" gives "ALTER TABLE
			// accounts ADD COLUMN otpLength INTEGER". SQLite throws SQLiteException when the
			// column already exists, which the notifications steps in onUpgrade catch.
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName);
		}

		/**
		 * Copies data from old table to the new table. The old accounts table is
		 * kept under the name accountsold.
		 */
		private void migrateAccountsTable(SQLiteDatabase db) {
			// Renaming first frees the name "accounts" for the new schema while the old rows stay
			// readable for the copy below.
			String oldAccountsTable = "accounts" + "old";
			db.execSQL("ALTER TABLE " + "accounts" + " RENAME TO "
							+ oldAccountsTable);
			// Create new table.
			db.execSQL(AccountDb.createTableSql());

			// Insert old data into new table
			StringBuilder copyOldDataSql = new StringBuilder();
			// The old username column feeds the new name column; the other listed columns are
			// copied by the same name, and unlisted columns of the new table take their defaults.
			copyOldDataSql.append("INSERT INTO accounts(name, key, serviceName, encryptionKey, encryptionIv, syncedWithServer, accountSettingType, sharedSecretEncoding, otpAlgorithm, hashingAlgorithm, otpLength)")
					.append(" SELECT username, key, serviceName, encryptionKey, encryptionIv, syncedWithServer, accountSettingType, sharedSecretEncoding, otpAlgorithm, hashingAlgorithm, otpLength")
					.append(" FROM accounts").append("old");

			db.execSQL(copyOldDataSql.toString());

		}

		/**
		 * Drops the old accounts table after migration.
		 */
		private void dropOldAccountsTable(SQLiteDatabase db) {
			// IF EXISTS makes this a no-op when the table was never created or is already gone, so
			// wipe can call it at any time.
			db.execSQL("DROP TABLE IF EXISTS " + "accounts"
					+ "old");
		}

		/**
		 * For offline accounts, stores the part of the name before ':' in the
		 * username column.
		 */
		private void splitAccountNames(SQLiteDatabase db) {

			Cursor cursor = null;

			final String table = "accounts";
			final String[] columns = {"name",
					"serviceName"};
			// Only rows whose serviceName is exactly "oma_offline_servicename" are touched.
			final String where = "serviceName" + "=?";
			final String[] whereArgs = {"oma_offline_servicename"};
			cursor = db.query(table, columns, where, whereArgs, null, null,
					null);
			if (cursor == null || isCursorEmpty(cursor)) {
				return;
			}
			int namePos = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				String name = cursor.getString(namePos);
				// "alice:work" gives username "alice"; a name without ':' is stored whole.
				String usernameField = name.split(":")[0];
				ContentValues values = new ContentValues();
				values.put("username", usernameField);
				// The update is keyed by the full name, so every row sharing that name gets the
				// same username.
				db.update(table, values, "name" + "=?",
						new String[]{name});
			}
		}

		/**
		 * Re-encrypts the key, encryption key and encryption iv of every account.
		 */
		private void migrateAccountKeys(SQLiteDatabase db) {
			Cursor cursor = null;
			final String columns[] = {"name",
					"serviceName",
					"key",
					"encryptionKey",
					"encryptionIv"};
			// Reads every account row; an empty table returns without changes.
			cursor = db.query("accounts", columns, null, null, null,
					null, null);
			if (isCursorEmpty(cursor)) {
				return;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				migrateAccountKeyRow(db, cursor);
				cursor.moveToNext();
			}
		}

		/**
		 * Re-encrypts the keys of the account row the cursor points at. Accounts
		 * that fail are remembered in the preferences.
		 */
		private void migrateAccountKeyRow(SQLiteDatabase db, Cursor cursor) {
			// Crypto objects and preferences use the application context, not the helper's own
			// context field.
			Context context = OMAApplication.getInstance()
					.getApplicationContext();
			int nameColIndex = cursor.getColumnIndex("name");
			int serviceNameColIndex = cursor
					.getColumnIndex("serviceName");
			int keyValueColIndex = cursor.getColumnIndex("key");
			int encryptionKeyColIndex = cursor
					.getColumnIndex("encryptionKey");
			int encryptionIVColIndex = cursor
					.getColumnIndex("encryptionIv");
			String key = cursor.getString(keyValueColIndex);
			String encryptionKey = cursor.getString(encryptionKeyColIndex);
			String encryptionIV = cursor.getString(encryptionIVColIndex);

			String username = cursor.getString(nameColIndex);
			String serviceName = cursor.getString(serviceNameColIndex);
			Exception exception = null;
			// Each stored value is decrypted with the static decryptString and re-encrypted with
			// encryptForUser on a new LocalAuthCrypto. key is handled on its own; encryptionKey
			// and encryptionIv are handled only when both are non-null.
			try {
				String where = "name= ? AND serviceName= ? ";
				String[] whereArgs = {username, serviceName};
				ContentValues values = new ContentValues();
				LocalAuthCrypto localAuthStore = new LocalAuthCrypto(context);

				if (key != null) {
					key = LocalAuthCrypto.decryptString(context, key);
					key = localAuthStore.encryptForUser(key);
					values.put("key", key);
				}

				if (encryptionKey != null && encryptionIV != null) {
					encryptionKey = LocalAuthCrypto.decryptString(context,
							encryptionKey);
					encryptionIV = LocalAuthCrypto.decryptString(context,
							encryptionIV);
					encryptionKey = localAuthStore.encryptForUser(encryptionKey);
					encryptionIV = localAuthStore.encryptForUser(encryptionIV);
					values.put("encryptionKey", encryptionKey);
					values.put("encryptionIv", encryptionIV);
				}
				// The row is matched by the name and serviceName read from this same cursor row.
				db.update("accounts", values, where, whereArgs);
			} catch (NoSuchAlgorithmException e) {
				exception = e;
				Log.e(logTag, e.getMessage(), e);
			} catch (InvalidKeySpecException e) {
				exception = e;
				Log.e(logTag, e.getMessage(), e);
			} catch (CryptoException e) {
				exception = e;
				Log.e(logTag, e.getMessage(), e);
			} catch (OMKeyManagerException e) {
				exception = e;
				Log.e(logTag, e.getMessage(), e);
			} catch (OMAuthenticationManagerException e) {
				exception = e;
				Log.e(logTag, e.getMessage(), e);
			}
			finally {
				// After any caught crypto exception, "name:serviceName" is added to the
				// comma-separated preference list, each entry followed by a comma. With list
				// "a:x," a failing "b:y" gives "a:x,b:y,", and a second failure of "a:x" leaves it
				// unchanged. On success, MFAUtility.updateFailedAccountList is called with false
				// and the same composite name.
				if (exception != null) {
					StringBuilder str = new StringBuilder();
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences
							(context);
					String failedAccounts = preferences.getString("update7To8FailedAccounts", "");
					String accountName = username + ":" + serviceName;
					if (!failedAccounts.isEmpty()) {
						// The list is kept as it is when the name is already one of its entries.
						str.append(failedAccounts);
						if (!("," + failedAccounts).contains("," + accountName + ",")) {
							str.append(accountName);
							str.append(",");
						}
					} else {
						str.append(accountName);
						str.append(",");
					}
					preferences.edit().putString("update7To8FailedAccounts", str.toString()).apply();
				} else {
					MFAUtility.updateFailedAccountList(false, username + ":" + serviceName);
				}
			}
		}

		/**
		 * Retries the account update for the accounts that has failed in DB upgrade.
		 */
		public void retryFailedAccounts() {
			// Splits the stored list on ',' and each entry on ':', skipping entries with fewer
			// than two parts, such as the single "" an empty list yields. For "alice:Oracle," the
			// query uses name "alice" and serviceName "Oracle", and only the first matching row is
			// migrated again.
			Cursor cursor;
			SQLiteDatabase database = getWritableDatabase();
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(OMAApplication.getInstance().getApplicationContext());
			String failedAccounts = preferences.getString("update7To8FailedAccounts", "");
			String[] failedAccountsList = failedAccounts.split(",");
			for(String failedAccount: failedAccountsList) {
				String[] failedUsernamePair = failedAccount.split(":");
				if(failedUsernamePair.length > 1) {
					// The null projection returns all columns, so migrateAccountKeyRow can find
					// every column it reads.
					cursor = database.query("accounts", null,
							"name= ? AND serviceName= ? ",
							new String[]{failedUsernamePair[0], failedUsernamePair[1]}, null, null, null);
					if (cursor.moveToFirst()) {
						migrateAccountKeyRow(database, cursor);
					}
					closeCursor(cursor);

				}
			}

		}

		/**
		 * Copies the push preferences endpoint, challenge answer endpoint and
		 * sender id from the settings table into the accounts with the same
		 * service name.
		 */
		private void migrateSettingsToAccounts(SQLiteDatabase db) {
			// For each settings row, copies its three values into every account whose serviceName
			// equals that row's; accounts with no matching settings row keep their values.
			String accountTable = "accounts";
			String settingsTable = "settings";

			String pushPreferencesCol = "pushPreferences";
			String challengeEndpointCol = "challengeAnswer";
			String senderIdCol = "senderId";
			String serviceNameCol = "serviceName";

			Cursor cursor = null;
			try {
				final String[] columns = {pushPreferencesCol,
						challengeEndpointCol, senderIdCol, serviceNameCol};
				cursor = db.query(settingsTable, columns, null, null, null, null, null);
				int pushPreferencesColumn = cursor.getColumnIndex(pushPreferencesCol);
				int challengeEndpointColumn = cursor.getColumnIndex(challengeEndpointCol);
				int senderIdColumnIndex = cursor.getColumnIndex(senderIdCol);
				int serviceNameColumnIndex = cursor.getColumnIndex(serviceNameCol);
				if (cursor != null && !isCursorEmpty(cursor)) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String pushPrefEndpoint = cursor.getString(pushPreferencesColumn);
						String challengeEndpoint = cursor.getString(challengeEndpointColumn);
						String senderId = cursor.getString(senderIdColumnIndex);
						String serviceName = cursor.getString(serviceNameColumnIndex);


						ContentValues values = new ContentValues();
						values.put("pushPreferencesEndpoint", pushPrefEndpoint);
						values.put("challengeAnswerEndpoint", challengeEndpoint);
						values.put("senderId", senderId);
						// AccountDb.whereEquals builds the full clause, so no bind arguments are
						// passed.
						db.update(accountTable, values, AccountDb.whereEquals("serviceName", serviceName), null);
						cursor.moveToNext();
					}
				}
			} finally {
				closeCursor(cursor);
			}
		}

		/**
		 * Migrate sender ids registered with push service to the separate database table
		 * and create the table.
		 *
		 * @param db the database object.
		 */
		private void migrateSenderIds(SQLiteDatabase db) {
			// Creates the sender-id table, then inserts one row per distinct sender id from the
			// comma-separated registered list, each with the current token id. With no registered
			// ids the table is still created, but empty.
			Log.d(logTag, "migrateSenderIds");
			db.execSQL(SenderIdDb.createTableStatement());
			PushRegistrationManager pushRegistrationManager = PushRegistrationManager
					.getInstance();
			String senderIdsStr = pushRegistrationManager.getRegisteredSenderIds();
			String instanceId = pushRegistrationManager.getTokenId();
			if (TextUtils.isEmpty(senderIdsStr)) {
				return;
			}

			String[] senderIds = senderIdsStr.split(",");
			// The HashSet removes duplicates, so "a,b,a" inserts two rows.
			HashSet<String> allSenderIds = new HashSet<String>(
					Arrays.asList(senderIds));

			for (String senderId : allSenderIds) {
				SenderIdDb.insertRow(db, senderId, instanceId);
			}

		}

		/**
		 * Converts the stored account setting types into enrollment types.
		 *
		 * @param db the database instance
		 */
		private void migrateAccountSettingTypes(SQLiteDatabase db) {
			// Maps each stored setting type, upper-cased, to an enrollment type: NOTIFICATION
			// becomes PUSH, BOTH becomes TOTPAndPUSH, and any other constant becomes TOTP.
			Cursor cursor = null;
			try {
				String where = "name= ? AND serviceName= ? ";
				final String table = "accounts";
				final String[] columns = {"name",
						"serviceName", "accountSettingType"};
				cursor = db.query(table, columns, null, null, null, null, null);
				int nameColIndex = cursor.getColumnIndex("name");
				int serviceNameColIndex = cursor
						.getColumnIndex("serviceName");
				int typeColIndex = cursor.getColumnIndex("accountSettingType");
				if (cursor != null && !isCursorEmpty(cursor)) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String username = cursor.getString(nameColIndex);
						String serviceName = cursor.getString(serviceNameColIndex);
						String typeStr = cursor.getString(typeColIndex);
						OMAConstants.EnrollmentType type = null;
						typeStr = typeStr.toUpperCase();
						switch (OAMConfiguration.OAMSettingType.valueOf(typeStr)) {
							case NOTIFICATION:
								type = OMAConstants.EnrollmentType.PUSH;
								break;
							case BOTH:
								type = OMAConstants.EnrollmentType.TOTPAndPUSH;
								break;
							default:
								type = OMAConstants.EnrollmentType.TOTP;
								break;
						}

						ContentValues updateValues = new ContentValues();
						// The enum's toString replaces the old value in the same column, and the
						// row is matched by name and serviceName.
						updateValues.put("accountSettingType", type.toString());
						db.update(table, updateValues, where, new String[]{
								username, serviceName});
						cursor.moveToNext();
					}
				}
			} finally {
				closeCursor(cursor);
			}

		}

		/**
		 * Migrates all the account ordinal positions.
		 *
		 * @param db the database instance
		 */
		private void migrateOrdinalPositions(SQLiteDatabase db) {
			// Gives accounts ordinalPosition 0, 1, 2 and so on in cursor order, so three accounts
			// get 0, 1 and 2. In the same update the offline service name is replaced by "Oracle",
			// while the where clause still uses the old value read from the cursor.
			Cursor cursor = null;
			try {
				String table = "accounts";
				String[] columns = {"name",
						"serviceName"};
				cursor = db
						.query(table, columns, null, null, null, null, null);
				int usernameColumnIndex = cursor
						.getColumnIndex("name");
				int serviceNameColumnIndex = cursor
						.getColumnIndex("serviceName");
				if (cursor != null && !isCursorEmpty(cursor)) {
					cursor.moveToFirst();
					int ordinal = 0;
					while (!cursor.isAfterLast()) {
						String username = cursor.getString(usernameColumnIndex);
						String serviceName = cursor.getString(serviceNameColumnIndex);
						ContentValues cv = new ContentValues();
						cv.put("ordinalPosition", ordinal++);
						if (!TextUtils.isEmpty(serviceName) && serviceName.equalsIgnoreCase("oma_offline_servicename")) {
							cv.put("serviceName", "Oracle");
						}
						String where = "name= ? AND serviceName= ? ";
						String[] whereArgs = {username, serviceName};
						db.update(table, cv, where, whereArgs);
						cursor.moveToNext();
					}
				}
			} finally {
				closeCursor(cursor);
			}
		}

		/**
		 * Migrate the existing accounts with no issuer set, issuer will now be the same as the
		 * service name.
		 *
		 * @param db the database object.
		 */
		private void fillMissingIssuers(SQLiteDatabase db) {
			// Only rows with a NULL issuer change: issuer null with serviceName "Oracle" becomes
			// issuer "Oracle".
			String query = "UPDATE accounts SET issuer = serviceName WHERE issuer IS NULL";
			db.execSQL(query);
		}

		/**
		 * Turns the processed and status integer pair into a status string: processed 1 and status
		 * 1 gives ACCEPTED, processed 1 with any other status gives REJECTED, and unprocessed
		 * gives EXPIRED. It then rebuilds the table by rename, create, copy and drop, mapping old
		 * id to _id. An SQLiteException is logged and skips the remaining steps.
		 */
		private void migrateNotificationStatus(SQLiteDatabase db) {

			try {
				Cursor cursor = db.query("notifications", null, null,
						null,
						null,
						null,
						null);
				if (cursor != null && !isCursorEmpty(cursor)) {

					while (cursor.moveToNext()) {
						ContentValues values = new ContentValues();

						String status = null;

						if (cursor.getInt(cursor.getColumnIndex("processed")) == 1) {
							status = cursor.getInt(cursor.getColumnIndex("status")) == 1 ?
									OMAConstants.NotificationStatus.ACCEPTED.toString() :
									OMAConstants.NotificationStatus.REJECTED.toString();
						} else {
							status = OMAConstants.NotificationStatus.EXPIRED.toString();
						}
						values.put("status", status);
						// The row's id value is concatenated straight into the where clause.
						db.update("notifications", values, "id" + "=" +
								cursor.getString(cursor.getColumnIndex("id")), null);
					}
				}

				db.execSQL("ALTER TABLE notifications RENAME TO notifications" + "old");

				db.execSQL(NotificationStore.createTableSql());

				db.execSQL("INSERT INTO notifications(_id, username, title, receivedTime, ipAddress, resource, accountName, payloadReqId, status)" +
						" SELECT id, username, title, receivedTime, ipAddress, resource, accountName, payloadReqId, status" +
						" FROM notifications" + "old");

				db.execSQL("DROP TABLE notifications" + "old");
			} catch (SQLiteException exception) {

				Log.e(logTag, exception.getLocalizedMessage());
			}
		}

		/**
		 * Rebuilds the notifications table with the current schema and copies the listed columns
		 * across. Upgrades starting at version 3 or lower skip this, because the version 4 step
		 * has just recreated the table in migrateNotificationStatus.
		 */
		private void upgradeNotificationsTable(SQLiteDatabase db, int oldVersion) {
			Log.v(logTag, "upgradeNotificationsTable oldVersion : " + oldVersion);
			if (oldVersion <= 3) {
				return;
			}

			try {
				db.execSQL("ALTER TABLE notifications RENAME TO notifications" + "old");

				db.execSQL(NotificationStore.createTableSql());

				db.execSQL("INSERT INTO notifications(_id, username, title, receivedTime, ipAddress, resource, accountName, payloadReqId, status, serverType, body, deviceId, transactionType, sound, companyName, expiryDuration, location, browser, oamEncryptedPayload)" +
						" SELECT _id, username, title, receivedTime, ipAddress, resource, accountName, payloadReqId, status, serverType, body, deviceId, transactionType, sound, companyName, expiryDuration, location, browser, oamEncryptedPayload" +
						" FROM notifications" + "old");

				db.execSQL("DROP TABLE notifications" + "old");

			} catch (SQLiteException e) {
				Log.e(logTag, e.getMessage(), e);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install runs only this and not onUpgrade, so it creates only the sender-id
			// table.
			db.execSQL(SenderIdDb.createTableStatement());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v(logTag, "onUpgrade: " + oldVersion + " to " + newVersion);
			// The cases have no break, so execution starts at the step after oldVersion and falls
			// through every later step up to 10. For example, stored version 7 starts at case 8
			// and runs steps 8, 9 and 10.
			if (newVersion > oldVersion) {
				switch (oldVersion + 1) {
					case 2:
						Log.d(logTag, "upgrading db to version 2");
						addColumn(db, "accounts",
								"sharedSecretEncoding TEXT");
						addColumn(db, "accounts",
								"otpAlgorithm TEXT");
						addColumn(db, "accounts",
								"otpLength INTEGER");
						addColumn(db, "accounts",
								"hashingAlgorithm TEXT");
						addColumn(db, "accounts",
								"iconName TEXT");
					case 3:
						Log.d(logTag, "upgrading db to version 3");
						migrateNotificationAccountNames(db);
					case 4:
						Log.d(logTag, "Upgrading db to version 4");
						migrateToMfa(db);
					case 5:
						Log.d(logTag, "Upgrading db to version 5");
						upgradeNotificationsTable(db, oldVersion);
					case 6:
						Log.d(logTag, "Upgrading db to version 6");
						fillMissingIssuers(db);
					case 7:
						// Step 7 only logs and falls through to step 8.
						Log.d(logTag, "Upgrading db to version 7");
					case 8:
						Log.d(logTag, "Upgrading db to version 8");
						// Runs the notifications create statement before the column is added; if
						// the column already exists, the SQLiteException is logged as a warning
						// and the upgrade continues to migrateSenderIds.
						db.execSQL(NotificationStore.createTableSql());
						try {
							addColumn(db, "notifications", "additionalAttributes TEXT");
						} catch (SQLiteException e) {
							Log.w(logTag, e.getMessage(), e);
						}
						migrateSenderIds(db);
					case 9:
						Log.d(logTag, "Upgrading db to version 9");
						try {
							// All three ALTERs share one try, so if the first fails the other two
							// are skipped.
							addColumn(db, "notifications", "tenantName TEXT");
							addColumn(db, "notifications", "domainName TEXT");
							addColumn(db, "notifications", "isNumberMatchingEnabled INTEGER");
						} catch (SQLiteException e) {
							Log.w(logTag, e.getMessage(), e);
						}

					case 10:
						Log.d(logTag, "Upgrading db to version 10");
						try {
							addColumn(db, "notifications", "loginURL TEXT");
						} catch (SQLiteException e) {
							Log.w(logTag, e.getMessage(), e);
						}

				}
			}
		}

		/**
		 * Clears the failed-account list through MFAUtility, then drops the "accountsold" table if
		 * it is present.
		 */
		public void wipe() {
			// Set the upgrade failed accounts to empty on complete wipe.
			MFAUtility.updateFailedAccountList(true, null);

			SQLiteDatabase database = getWritableDatabase();
			dropOldAccountsTable(database);
		}


	}

	/**
	 * Creates the DB.
	 *
	 * @param context the context of the DB object.
	 */
	public OMADb(Context context) {
		// database is always null at this point in a new instance, so openDatabase always runs,
		// and that open may trigger onCreate or onUpgrade.
		this.context = context;
		dbHelper = new DbHelper(context);
		if (database == null) {
			database = openDatabase();
		}
	}

	/**
	 * Resets the failed account list and drops the old accounts table.
	 */
	public void clear() {
		dbHelper.wipe();
	}

	/**
	 * Returns the crypto store, creating it on first use.
	 *
	 * @return an instance of <code>LocalAuthCrypto</code>
	 */
	public LocalAuthCrypto getCryptoStore() {
		// Created on the first call with the constructor's context and reused afterwards.
		if (cryptoStore == null) {
			cryptoStore = new LocalAuthCrypto(context);
		}
		return cryptoStore;
	}

	/**
	 * Opens the writeable sqlite database. It retries right away in case of
	 * failure, up to three tries in total.
	 *
	 * @return the database instance
	 */
	protected SQLiteDatabase openDatabase() {

		// retries counts failed attempts: after the first and second SQLiteException it tries
		// again at once, and on the third it throws OMADbException.
		int retries = 0;
		while (true) {
			try {
				return dbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				if (retries == 2) {
					throw new OMADbException("Failed to open the database " +
							"in three tries.\n", e);
				}
				retries = retries + 1;
			}
		}
	}

	/**
	 * Delegates to the helper, which reads the preference list afresh on each call.
	 */
	public void retryFailedAccountMigrations() {
		dbHelper.retryFailedAccounts();
	}
}
