/*
 * Stores authenticator accounts in the SQLite table accounts, inside the database set up by OMADb,
 * and maps rows to and from MFAAccount and OAMAccount objects. The table is created when an
 * instance is built. The secret key, encryption key and IV columns pass through getCryptoStore():
 * encryptForUser on write and decryptForUser on read. Rows are keyed by (name, serviceName). An
 * account can be deleted by removing the row, by setting isDeleted = 1, or by setting the flag and
 * also renaming the row; most list and count queries skip flagged rows. getAllAccounts and
 * getPushAccounts read a row with a device id as an MFA account and one without as an OAM account,
 * and ordinalPosition (the current maximum plus one on insert) sets the order used by
 * getAllAccounts and getAccountAt.
 */
package oracle.idm.mobile.authenticator.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.OAMAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.policy.Policy;
import oracle.idm.mobile.crypto.CryptoException;
import oracle.idm.mobile.crypto.CryptoScheme;
import oracle.idm.mobile.crypto.OMKeyManagerException;

public class AccountDb extends OMADb {
    private static final String TAG = AccountDb.class.getSimpleName();

    /**
     * Builds a column = literal clause for queries that pass null selection args. sqlEscapeString
     * wraps the value in single quotes and doubles any quote inside it, so a'b becomes 'a''b'. The
     * finished clause, including the device id or issuer it holds, is written to the debug log.
     */
    public static String whereEquals(String column, String value) {
        String whereClause = column + " = " + DatabaseUtils.sqlEscapeString(value);
        AppLogger.debug(TAG, "whereClause = " + whereClause);
        return whereClause;
    }

    /**
     * Runs the CREATE TABLE IF NOT EXISTS statement on every construction, so the table exists
     * before any other method touches it; later constructions leave an existing table as it is.
     * The database field it uses comes from the OMADb constructor, which runs first.
     */
    public AccountDb(Context context) {
        super(context);
        String createTable = createTableSql();
        this.database.execSQL(createTable);
    }

    /**
     * Package-visible schema statement. The composite primary key (name, serviceName) makes a
     * second row with the same pair fail to insert. The foreign key to settings(serviceName)
     * carries renames over from settings and sets serviceName here to NULL when its settings row
     * is deleted. isDeleted defaults to 0, so rows count as active unless flagged, and iconName
     * defaults to OMAConstants.iconKey.
     */
    static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS accounts (name TEXT , key TEXT, sharedSecretEncoding TEXT, otpAlgorithm TEXT, hashingAlgorithm TEXT,otpLength INTEGER, encryptionKey TEXT, encryptionIv TEXT, accountSettingType TEXT, syncedWithServer TEXT, serviceName TEXT, deviceId TEXT, requestSigningAlgorithm TEXT, issuer TEXT, pushEnrollmentStatus TEXT, otpEnrollmentStatus TEXT, otpValidity INTEGER, loginUrl TEXT, policyJson TEXT, compliancePolicyResult TEXT, iconName TEXT DEFAULT " + OMAConstants.iconKey + ", pushPreferencesEndpoint TEXT, challengeAnswerEndpoint TEXT, senderId TEXT, ordinalPosition INTEGER, lastKeyUpdate INTEGER, isManuallyAdded INTEGER, isDeleted INTEGER DEFAULT 0, PRIMARY KEY (name, serviceName)FOREIGN KEY (serviceName) REFERENCES settings(serviceName) ON UPDATE CASCADE ON DELETE SET NULL)";
    }

    /**
     * Projection shared by getAccount, getAccountByDeviceId, getActiveMfaAccounts,
     * getSoftDeletedMfaAccounts and getActiveIdcsNotificationAccounts. readAccount looks up every
     * column with getColumnIndexOrThrow, so any column it reads must be listed here or it throws
     * IllegalArgumentException.
     */
    private String[] accountColumns() {
        return new String[]{"loginUrl", "issuer", "requestSigningAlgorithm", "pushEnrollmentStatus", "deviceId", "name", "lastKeyUpdate", "policyJson", "compliancePolicyResult", "serviceName", "senderId", "iconName", "ordinalPosition"};
    }

    /**
     * Counts only active rows; rows flagged by markDeleted or softDeleteAccount are left out. A
     * count(*) query returns exactly one row, so the moveToFirst guard only covers a cursor that
     * comes back without one.
     */
    public int countAccounts() {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("select count(*) from accounts where isDeleted = 0", null, null);
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Counts active rows that carry a policy JSON, using the same filter as getPolicyJsons, so the
     * count matches the size of that list.
     */
    public int countPolicyAccounts() {
        Cursor cursor = this.database.rawQuery("select count(*) from accounts where policyJson is not null AND isDeleted = 0", null, null);
        if (cursor.moveToFirst()) {
            int i = cursor.getInt(0);
            cursor.close();
            return i;
        }
        return 0;
    }

    /**
     * Loads the decryption material and challenge-answer endpoint for one account and returns them
     * as an OAMAccount; isDeleted is not checked, so flagged rows are found too. When either
     * argument is null or no row matches, it logs and returns null. A crypto failure closes the
     * cursor and is rethrown as OMMobileSecurityException with INTERNAL_ERROR.
     */
    public OAMAccount getOAMNotificationAccount(String name, String serviceName) throws OMMobileSecurityException {
        Log.i(TAG, " getOAMNotificationAccount");
        String message;
        if (name != null && serviceName != null) {
            String[] selectColumns = {"encryptionKey", "encryptionIv", "challengeAnswerEndpoint", "iconName"};
            Cursor cursor = this.database.query("accounts", selectColumns, "name=? AND serviceName=?", new String[]{name, serviceName}, null, null, null);
            if (!isCursorEmpty(cursor)) {
                cursor.moveToFirst();
                int encryptionKeyCol = cursor.getColumnIndex("encryptionKey");
                int encryptionIvCol = cursor.getColumnIndex("encryptionIv");
                int challengeAnswerEndpointCol = cursor.getColumnIndex("challengeAnswerEndpoint");
                String encryptKey;
                String encryptIv;
                try {
                    String encKeyValue = cursor.getString(encryptionKeyCol);
                    // A null or empty stored value stays null instead of going to decryptForUser,
                    // so an account saved without a key gives a null key rather than a crypto
                    // error.
                    encryptKey = !TextUtils.isEmpty(encKeyValue) ? getCryptoStore().decryptForUser(encKeyValue) : null;
                    String encryptIvValue = cursor.getString(encryptionIvCol);
                    encryptIv = !TextUtils.isEmpty(encryptIvValue) ? getCryptoStore().decryptForUser(encryptIvValue) : null;
                } catch (OMAuthenticationManagerException | OMKeyManagerException | CryptoException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    // The cursor is closed here because the throw leaves the method before the
                    // close calls further down.
                    closeCursor(cursor);
                    throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, ex);
                }
                OAMAccount oamAccount = new OAMAccount();
                // Only the key, IV and challenge-answer endpoint are set. The push preferences
                // endpoint slot is null, the synced flag is false, and name and serviceName are
                // not copied onto the returned object.
                oamAccount.configure(encryptKey, encryptIv, null, cursor.getString(challengeAnswerEndpointCol), false);
                oamAccount.setIconName(cursor.getString(cursor.getColumnIndex("iconName")));
                closeCursor(cursor);
                return oamAccount;
            }
            closeCursor(cursor);
            message = "Account with (" + name + "," + serviceName + ") NOT found";
        } else {
            message = "Unexpected scenario: accountName " + name + " serviceName = " + serviceName;
        }
        Log.e(TAG, message);
        return null;
    }

    /**
     * Lists active push-capable accounts (PUSH or TOTPAndPUSH) that have an encryption key,
     * decrypting the key and IV for each. Any failure, including the wrapped crypto error from the
     * inner catch, reaches the outer catch, is logged, and returns the accounts built before the
     * failing row. No match gives an empty list, never null.
     */
    public List<OAMAccount> getOAMNotificationAccounts() {
        Log.i(TAG, "Inside getOAMNotificationAccounts()");
        String[] selectColumns = {"name", "serviceName", "encryptionKey", "encryptionIv", "challengeAnswerEndpoint", "iconName"};
        String[] selectionArgs = {OMAConstants.EnrollmentType.PUSH.toString(), OMAConstants.EnrollmentType.TOTPAndPUSH.toString()};
        Cursor accounts = this.database.query("accounts", selectColumns, "(accountSettingType = ? OR accountSettingType = ? ) AND encryptionKey IS NOT NULL AND isDeleted= 0", selectionArgs, null, null, null, null);
        List<OAMAccount> oamAccounts = new ArrayList<>();
        try {
            if (!isCursorEmpty(accounts)) {
                int nameCol = accounts.getColumnIndex("name");
                int serviceNameCol = accounts.getColumnIndex("serviceName");
                int encryptionKeyCol = accounts.getColumnIndex("encryptionKey");
                int encryptionIvCol = accounts.getColumnIndex("encryptionIv");
                int challengeAnswerEndpointCol = accounts.getColumnIndex("challengeAnswerEndpoint");
                accounts.moveToFirst();
                while (!accounts.isAfterLast()) {
                    OAMAccount oamAccount = new OAMAccount();
                    // only the part of the stored name before the first ':' is used
                    oamAccount.setUserName(accounts.getString(nameCol).split(":")[0]);
                    oamAccount.setServiceName(accounts.getString(serviceNameCol));
                    String encryptKey;
                    String encryptIv;
                    try {
                        String encKeyValue = accounts.getString(encryptionKeyCol);
                        encryptKey = !TextUtils.isEmpty(encKeyValue) ? getCryptoStore().decryptForUser(encKeyValue) : null;
                        String encryptIvValue = accounts.getString(encryptionIvCol);
                        encryptIv = !TextUtils.isEmpty(encryptIvValue) ? getCryptoStore().decryptForUser(encryptIvValue) : null;
                    } catch (OMAuthenticationManagerException | OMKeyManagerException | CryptoException ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        // This exception does not leave the method: the outer catch below turns it
                        // into a partial result.
                        throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, ex);
                    }
                    oamAccount.configure(encryptKey, encryptIv, null, accounts.getString(challengeAnswerEndpointCol), false);
                    oamAccount.setIconName(accounts.getString(accounts.getColumnIndex("iconName")));
                    oamAccounts.add(oamAccount);
                    accounts.moveToNext();
                }
                return oamAccounts;
            }
        } catch (Exception e) {
            Log.e(TAG, "getNotificationAccounts!", e);
            return oamAccounts;
        } finally {
            closeCursor(accounts);
        }
        return oamAccounts;
    }

    /**
     * Returns the decrypted encryption key of the (name, serviceName) row, whatever its delete
     * flag. A missing row, a null or empty column and any exception all give null, with only the
     * exception message logged, so callers cannot tell a failure from an absent key.
     */
    public String getEncryptionKey(String name, String serviceName) {
        String[] selectColumns = {"encryptionKey"};
        Cursor cursor = this.database.query("accounts", selectColumns, "name= ? AND serviceName= ? ", new String[]{name, serviceName}, null, null, null);
        try {
            if (!isCursorEmpty(cursor)) {
                cursor.moveToFirst();
                int encryptionKeyCol = cursor.getColumnIndex("encryptionKey");
                String encryptionKey = cursor.getString(encryptionKeyCol);
                return !TextUtils.isEmpty(encryptionKey) ? getCryptoStore().decryptForUser(encryptionKey) : null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Same lookup as getEncryptionKey but for the IV column, with the same null result for missing
     * rows, empty values and errors.
     */
    public String getEncryptionIv(String name, String serviceName) {
        String[] selectColumns = {"encryptionIv"};
        Cursor cursor = this.database.query("accounts", selectColumns, "name= ? AND serviceName= ? ", new String[]{name, serviceName}, null, null, null);
        try {
            if (!isCursorEmpty(cursor)) {
                cursor.moveToFirst();
                int encryptionIvCol = cursor.getColumnIndex("encryptionIv");
                String encryptionIv = cursor.getString(encryptionIvCol);
                return !TextUtils.isEmpty(encryptionIv) ? getCryptoStore().decryptForUser(encryptionIv) : null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Flags the row and renames it in one update by appending the current epoch milliseconds to
     * its name, so user becomes user followed by those digits. The renamed row no longer holds the
     * (name, serviceName) key, so createAccount can add the same account again without a
     * primary-key clash. The old row stays available to getSoftDeletedMfaAccounts under its new
     * name.
     */
    public void softDeleteAccount(String name, String serviceName) {
        Log.d(TAG, "dumpAccountToSoftDelete name: " + name + " serviceName: " + serviceName);
        ContentValues values = new ContentValues();
        values.put("name", name + System.currentTimeMillis());
        values.put("isDeleted", 1);
        int updatedCount = this.database.update("accounts", values, "name= ? AND serviceName= ? ", new String[]{name, serviceName});
        Log.d(TAG, "dumpAccountToSoftDelete : updated= " + updatedCount);
    }

    /**
     * Sets only the isDeleted flag and keeps the name. The primary key stays taken, accountExists
     * still reports the account, and isAccountDeleted finds it; softDeleteAccount, by contrast,
     * also renames the row.
     */
    public void markDeleted(String accountName, String serviceName) {
        Log.d(TAG, "updateDeleteState name: " + accountName + " serviceName: " + serviceName);
        ContentValues values = new ContentValues();
        values.put("isDeleted", 1);
        int updatedCount = this.database.update("accounts", values, "name= ? AND serviceName= ? ", new String[]{accountName, serviceName});
        Log.d(TAG, "updateDeleteState : updated= " + updatedCount);
    }

    /**
     * Writes the push status to every row with this device id and derives accountSettingType from
     * it: INITIATED or ENROLLED give TOTPAndPUSH, and any other status gives TOTP. For example,
     * ENROLLED stores TOTPAndPUSH, which brings the rows into getPushAccounts and the notification
     * queries, while any other status stores TOTP and drops them from those queries. The status
     * must be non-null because toString is called on it for the log line.
     */
    public void updatePushEnrollment(String deviceId, OMAConstants.EnrollmentStatus pushEnrollementStatus) {
        Log.i(TAG, "editPushChannel() deviceId: " + deviceId + " Enable : " + pushEnrollementStatus.toString());
        String pushEnrollmentStatus = pushEnrollementStatus.toString();
        String accountSettingType = OMAConstants.EnrollmentType.TOTP.name();
        if (pushEnrollementStatus == OMAConstants.EnrollmentStatus.INITIATED || pushEnrollementStatus == OMAConstants.EnrollmentStatus.ENROLLED) {
            accountSettingType = OMAConstants.EnrollmentType.TOTPAndPUSH.name();
        }
        ContentValues values = new ContentValues();
        values.put("pushEnrollmentStatus", pushEnrollmentStatus);
        values.put("accountSettingType", accountSettingType);
        int updatedCount = this.database.update("accounts", values, "deviceId= ? ", new String[]{deviceId});
        Log.d(TAG, "updated: " + updatedCount);
    }

    /**
     * Reads the request signing algorithm of the first row with this device id, flagged or not.
     * With no match, moveToFirst fails and getString throws on the invalid position; the exception
     * is logged as a warning and null is returned.
     */
    public String getSigningAlgorithm(String deviceId) {
        String signingAlgorithm = null;
        String[] selectColumns = {"requestSigningAlgorithm"};
        Cursor cursor = this.database.query("accounts", selectColumns, whereEquals("deviceId", deviceId), null, null, null, null);
        try {
            int signingAlgorithmCol = cursor.getColumnIndex("requestSigningAlgorithm");
            cursor.moveToFirst();
            signingAlgorithm = cursor.getString(signingAlgorithmCol);
        } catch (Exception ex) {
            Log.w(TAG, "getSigningAlgoForDeviceId : ", ex);
        } finally {
            closeCursor(cursor);
        }
        return signingAlgorithm;
    }

    public void updateSenderId(String userName, String serviceName, String senderId) {
        Log.d(TAG + "updateSenderId", "name: serviceName" + userName + ": " + serviceName + ":" + senderId);
        ContentValues values = new ContentValues();
        values.put("senderId", senderId);
        int updatedCount = this.database.update("accounts", values, "name= ? AND serviceName= ? ", new String[]{userName, serviceName});
        Log.d(TAG, "updated: " + updatedCount);
    }

    /**
     * Writes 1 or 0 to syncedWithServer; getAllAccounts and getPushAccounts read it back with
     * getInt and treat any value above zero as synced.
     */
    public void updateSyncState(String userName, String serviceName, boolean isSynced) {
        Log.d(TAG + "_updateSync", "name: serviceName = " + userName + ": " + serviceName + ": " + isSynced);
        ContentValues values = new ContentValues();
        values.put("syncedWithServer", isSynced ? 1 : 0);
        int updatedCount = this.database.update("accounts", values, "name= ? AND serviceName= ? ", new String[]{userName, serviceName});
        Log.d(TAG, "updated: " + updatedCount);
    }

    /**
     * Same flag change, but for every row that shares this sender id, which can be several
     * accounts.
     */
    public void updateSyncStateBySender(String senderId, boolean isSynced) {
        Log.d(TAG + "_updateSync", "senderId: " + senderId + " syncedWithServer: " + isSynced);
        ContentValues values = new ContentValues();
        values.put("syncedWithServer", isSynced ? 1 : 0);
        int updatedCount = this.database.update("accounts", values, "senderId= ?", new String[]{senderId});
        Log.d(TAG, "updated: " + updatedCount);
    }

    /**
     * Applies to every row with this issuer, including flagged ones; the issuer is inlined into
     * the clause through whereEquals rather than bound as an argument.
     */
    public void updateCompliancePolicyResult(String issuer, String compliancePolicyEnforcementResult) {
        ContentValues values = new ContentValues();
        values.put("compliancePolicyResult", compliancePolicyEnforcementResult);
        int updatedCount = this.database.update("accounts", values, whereEquals("issuer", issuer), null);
        Log.d(TAG, "updateCompliancePolicyEnforcementResults: No of rows updated: " + updatedCount);
    }

    /**
     * Sets the key-update timestamp on each row with this device id; createAccount sets the first
     * value to the insert time.
     */
    public void updateLastKeyUpdate(String deviceId, long lastKeyUpdate) {
        ContentValues values = new ContentValues();
        values.put("lastKeyUpdate", lastKeyUpdate);
        int updatedCount = this.database.update("accounts", values, whereEquals("deviceId", deviceId), null);
        Log.v(TAG, "updateLastKeyUpdateTimestamp" + updatedCount);
    }

    /**
     * Renames an account in place: it matches the old (name, serviceName) and writes the new pair,
     * which must not match another row's key. The secret key is replaced only when a non-empty one
     * is given, so null keeps the stored key, but iconName is always written, so null clears it.
     * Encryption runs before the update, so a crypto failure throws OMMobileSecurityException and
     * leaves the row unchanged.
     */
    public void updateAccount(String accName, String newAccName, String accServiceName, String newAccServiceName, String secretKey, String iconName) throws OMMobileSecurityException {
        Log.i(TAG, "updateAccount() name, service name " + accName + ":" + accServiceName);
        ContentValues values = new ContentValues();
        values.put("name", newAccName);
        values.put("serviceName", newAccServiceName);
        if (!TextUtils.isEmpty(secretKey)) {
            try {
                values.put("key", getCryptoStore().encryptForUser(secretKey));
            } catch (OMAuthenticationManagerException | OMKeyManagerException | CryptoException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, ex);
            }
        }
        values.put("iconName", iconName);
        int updatedCount = this.database.update("accounts", values, "name= ? AND serviceName= ? ", new String[]{accName, accServiceName});
        Log.d(TAG, "updated: " + updatedCount);
    }

    /**
     * Stores a new sort position, which getAccountAt and getAllAccounts order by. Other rows are
     * not shifted, so two rows can end up with the same position unless each affected row is
     * updated.
     */
    public void updateOrdinalPosition(String accName, String accServiceName, int newPosition) {
        Log.i(TAG, "updateAccount() name, service name" + accName + ":" + accServiceName + "position to " + newPosition);
        ContentValues values = new ContentValues();
        values.put("ordinalPosition", newPosition);
        int updatedCount = this.database.update("accounts", values, "name= ? AND serviceName= ? ", new String[]{accName, accServiceName});
        Log.d(TAG, "updated: " + updatedCount);
    }

    /**
     * Stores the policy JSON for every row with this device id, flagged or not. It also copies the
     * policy's TOTP settings (hash algorithm, passcode length and time step) into
     * hashingAlgorithm, otpLength and otpValidity. policy and its TOTP settings must be non-null.
     */
    public void updatePoliciesForDevice(String deviceId, String policyJson, Policy policy) {
        ContentValues values = new ContentValues();
        values.put("policyJson", policyJson);
        values.put("hashingAlgorithm", policy.getTotpSettings().hashingAlgorithm);
        values.put("otpLength", policy.getTotpSettings().passcodeLength);
        values.put("otpValidity", policy.getTotpSettings().totpTimeStep);
        this.database.update("accounts", values, whereEquals("deviceId", deviceId), null);
    }

    /**
     * Same copy as updatePoliciesForDevice but keyed by issuer, so one call updates every account
     * from that issuer; the number of rows changed is logged.
     */
    public void updatePoliciesForIssuer(String issuer, String policyJson, Policy policy) {
        ContentValues values = new ContentValues();
        values.put("policyJson", policyJson);
        values.put("hashingAlgorithm", policy.getTotpSettings().hashingAlgorithm);
        values.put("otpLength", policy.getTotpSettings().passcodeLength);
        values.put("otpValidity", policy.getTotpSettings().totpTimeStep);
        int updatedCount = this.database.update("accounts", values, whereEquals("issuer", issuer), null);
        Log.d(TAG, "updatePolicies: No of rows updated: " + updatedCount);
    }

    /**
     * Replaces the encrypted secret of each row with this device id; a null or empty secret adds
     * no key value to the update. Crypto failures are rethrown as OMMobileSecurityException with
     * INTERNAL_ERROR.
     */
    public void updateOtpSecret(String deviceId, String secret) throws OMMobileSecurityException {
        ContentValues values = new ContentValues();
        try {
            if (!TextUtils.isEmpty(secret)) {
                values.put("key", getCryptoStore().encryptForUser(secret));
            }
            int updateCount = this.database.update("accounts", values, whereEquals("deviceId", deviceId), null);
            Log.d(TAG, "updateOtpSecret : deviceId=" + deviceId + " updateCount=" + updateCount);
        } catch (OMAuthenticationManagerException | OMKeyManagerException | CryptoException ex) {
            Log.e(TAG, "updateOtpSecret EXCEPTION: ", ex);
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Inserts one row built from the account. Shared fields come first, then either MFA-only
     * columns (device id, signing algorithm, enrollment states, compliance result) or OAM-only
     * ones (encrypted key and IV, endpoints). All encryption runs before the insert, so a crypto
     * failure throws and nothing is written. SQLiteDatabase.insert returns -1 instead of throwing
     * when the (name, serviceName) pair already exists, so a duplicate adds no row and raises no
     * exception.
     */
    public void createAccount(UserAccount userAccount) throws OMMobileSecurityException {
        Log.i(TAG, "Inside createAccount()");
        ContentValues values = new ContentValues();
        values.put("name", userAccount.getName());
        String secretKey = userAccount.getKey();
        if (!TextUtils.isEmpty(secretKey)) {
            try {
                values.put("key", getCryptoStore().encryptForUser(secretKey));
            } catch (OMAuthenticationManagerException | OMKeyManagerException | CryptoException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, ex);
            }
        }
        values.put("serviceName", userAccount.getServiceName());
        values.put("issuer", userAccount.getIssuer());
        values.put("otpLength", userAccount.getOtpLength());
        values.put("otpAlgorithm", userAccount.getOtpAlgorithm());
        values.put("sharedSecretEncoding", userAccount.getSecretKeyEncoding());
        values.put("loginUrl", userAccount.getLoginUrl());
        values.put("otpValidity", userAccount.getOtpValidity());
        // getHashingAlgorithm must return non-null, because getAlgorithmName is called on it
        // unconditionally.
        values.put("hashingAlgorithm", userAccount.getHashingAlgorithm().getAlgorithmName());
        values.put("policyJson", userAccount.getPolicyJson());
        values.put("iconName", userAccount.getIconName());
        // New accounts go to the end of the list: if active rows hold positions 1, 2 and 5,
        // getMaxOrdinalPosition returns 5 and this row gets 6. Flagged rows are not counted in
        // that maximum.
        values.put("ordinalPosition", getMaxOrdinalPosition() + 1);
        values.put("isManuallyAdded", userAccount.isManuallyAdded() ? 1 : 0);
        // The insert time, in epoch milliseconds, becomes the first key-update time.
        values.put("lastKeyUpdate", System.currentTimeMillis());
        values.put("isDeleted", 0);
        values.put("senderId", userAccount.getSenderId());
        // Without an enrollment type, accountSettingType stays NULL, which keeps the row out of
        // every query that filters on PUSH or TOTPAndPUSH.
        if (userAccount.getEnrollmentType() != null) {
            values.put("accountSettingType", userAccount.getEnrollmentType().toString());
        }
        if (userAccount instanceof MFAAccount) {
            MFAAccount mfaAccount = (MFAAccount) userAccount;
            values.put("deviceId", mfaAccount.getDeviceId());
            values.put("requestSigningAlgorithm", mfaAccount.getRequestSigningAlgorithm());
            // The push status is stored only for TOTPAndPUSH enrollment, and in that case
            // getPushEnrollmentStatus must be non-null.
            if (userAccount.getEnrollmentType() != null && userAccount.getEnrollmentType().equals(OMAConstants.EnrollmentType.TOTPAndPUSH)) {
                values.put("pushEnrollmentStatus", mfaAccount.getPushEnrollmentStatus().toString());
            }
            if (mfaAccount.getOtpEnrollmentStatus() != null) {
                values.put("otpEnrollmentStatus", mfaAccount.getOtpEnrollmentStatus().toString());
            }
            values.put("compliancePolicyResult", mfaAccount.getCompliancePolicyEnforcementResult());
        } else if (userAccount instanceof OAMAccount) {
            OAMAccount oamAccount = (OAMAccount) userAccount;
            String encryptionKey = oamAccount.getEncryptionKey();
            String encryptionIv = oamAccount.getEncryptionIv();
            try {
                if (!TextUtils.isEmpty(encryptionKey)) {
                    values.put("encryptionKey", getCryptoStore().encryptForUser(encryptionKey));
                }
                if (!TextUtils.isEmpty(encryptionIv)) {
                    values.put("encryptionIv", getCryptoStore().encryptForUser(encryptionIv));
                }
                // OAM rows are stored as already synced; MFA rows leave syncedWithServer unset
                // until updateSyncState writes it.
                values.put("syncedWithServer", 1);
                values.put("pushPreferencesEndpoint", oamAccount.getPushPreferencesEndpoint());
                values.put("challengeAnswerEndpoint", oamAccount.getChallengeAnswerEndpoint());
            } catch (OMAuthenticationManagerException | OMKeyManagerException | CryptoException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, ex);
            }
        }
        this.database.insert("accounts", null, values);
    }

    /**
     * Removes the row itself, unlike markDeleted and softDeleteAccount, so nothing of the account
     * is left for the soft-deleted queries.
     */
    public void deleteAccount(String name, String serviceName) {
        Log.d(TAG, "deleteAccount :" + name + ":" + serviceName);
        int deleteCount = this.database.delete("accounts", "name= ? AND serviceName= ? ", new String[]{name, serviceName});
        Log.d(TAG, "deleted: " + deleteCount);
    }

    /**
     * Maps the cursor's current row to an MFAAccount. The cursor must already be on a row and hold
     * every column named in accountColumns. The secret key, OTP settings and sync state are not
     * read, so the result carries no secret.
     */
    private MFAAccount readAccount(Cursor cursor) {
        MFAAccount mfaAccount = new MFAAccount();
        int loginUrlCol = cursor.getColumnIndexOrThrow("loginUrl");
        int issuerCol = cursor.getColumnIndexOrThrow("issuer");
        int signingAlgorithmCol = cursor.getColumnIndexOrThrow("requestSigningAlgorithm");
        int pushEnrollmentStatusCol = cursor.getColumnIndexOrThrow("pushEnrollmentStatus");
        int deviceIdCol = cursor.getColumnIndexOrThrow("deviceId");
        int serviceNameCol = cursor.getColumnIndexOrThrow("serviceName");
        int nameCol = cursor.getColumnIndexOrThrow("name");
        int lastKeyUpdateCol = cursor.getColumnIndexOrThrow("lastKeyUpdate");
        int policyJsonCol = cursor.getColumnIndexOrThrow("policyJson");
        int compliancePolicyEnforcementResultCol = cursor.getColumnIndexOrThrow("compliancePolicyResult");
        String serviceName = cursor.getString(serviceNameCol);
        String loginUrl = cursor.getString(loginUrlCol);
        String issuer = cursor.getString(issuerCol);
        String signingAlgorithm = cursor.getString(signingAlgorithmCol);
        String deviceId = cursor.getString(deviceIdCol);
        String name = cursor.getString(nameCol);
        long lastKeyUpdate = cursor.getLong(lastKeyUpdateCol);
        String policyJson = cursor.getString(policyJsonCol);
        String compliancePolicyEnforcementResult = cursor.getString(compliancePolicyEnforcementResultCol);
        int senderIdCol = cursor.getColumnIndexOrThrow("senderId");
        String senderId = cursor.getString(senderIdCol);
        mfaAccount.initialize(loginUrl, deviceId, name, issuer, serviceName, null, signingAlgorithm);
        mfaAccount.setLastKeyUpdateTimestamp(lastKeyUpdate);
        mfaAccount.setPolicyJson(policyJson);
        mfaAccount.setCompliancePolicyEnforcementResult(compliancePolicyEnforcementResult);
        mfaAccount.setSenderId(senderId);
        int iconNameCol = cursor.getColumnIndexOrThrow("iconName");
        String iconName = cursor.getString(iconNameCol);
        mfaAccount.setIconName(iconName);
        int ordinalPositionCol = cursor.getColumnIndexOrThrow("ordinalPosition");
        mfaAccount.setOrdinalPosition(cursor.getInt(ordinalPositionCol));
        String pushEnrollmentStatus = cursor.getString(pushEnrollmentStatusCol);
        AppLogger.debug(TAG, "pushEnrollmentStatus = " + pushEnrollmentStatus);
        // An empty or NULL status leaves the account's push status as the new object has it. Any
        // other text must be the exact name of an EnrollmentStatus constant, or valueOf throws
        // IllegalArgumentException.
        if (!TextUtils.isEmpty(pushEnrollmentStatus)) {
            mfaAccount.setPushEnrollmentStatus(OMAConstants.EnrollmentStatus.valueOf(pushEnrollmentStatus));
        }
        return mfaAccount;
    }

    /**
     * Selects all columns of active rows in ascending ordinalPosition. getAccountAt and
     * getAllAccounts both use it, so an index into one matches the other's list order.
     */
    private Cursor queryOrderedCursor() {
        return this.database.query("accounts", null, "isDeleted = 0", null, null, null, "ordinalPosition");
    }

    /**
     * Looks up one account by its primary key and always returns an MFAAccount, even for a row
     * without a device id. An empty argument returns null without a query, and a missing row is
     * logged and also gives null. isDeleted is not filtered, so a row flagged by markDeleted is
     * still returned.
     */
    public UserAccount getAccount(String name, String serviceName) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(serviceName)) {
            return null;
        }
        String[] columns = accountColumns();
        Cursor cursor = null;
        MFAAccount readAccount = null;
        try {
            cursor = this.database.query("accounts", columns, "name = ? AND serviceName = ?", new String[]{name, serviceName}, null, null, null);
            if (isCursorEmpty(cursor)) {
                AppLogger.error(TAG, "Could not find entry with name and serviceName = " + name + ":" + serviceName);
            } else {
                cursor.moveToFirst();
                readAccount = readAccount(cursor);
            }
            return readAccount;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns the first row with this device id, flagged or not, as an MFAAccount; a null id or no
     * match gives null.
     */
    public MFAAccount getAccountByDeviceId(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        String[] columns = accountColumns();
        Cursor cursor = null;
        try {
            cursor = this.database.query("accounts", columns, "deviceId= ? ", new String[]{deviceId}, null, null, null);
            if (isCursorEmpty(cursor)) {
                AppLogger.error(TAG, "Could not find entry with deviceId = " + deviceId);
                return null;
            }
            cursor.moveToFirst();
            return readAccount(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Takes a zero-based index into the active accounts sorted by ordinalPosition: with stored
     * positions 1, 3 and 4, index 1 returns the row at position 3. A negative index or one past
     * the end makes moveToPosition return false, and the method returns null, as it also does when
     * there are no active rows.
     */
    public MFAAccount getAccountAt(int index) {
        Cursor cursor = null;
        try {
            cursor = queryOrderedCursor();
            if (isCursorEmpty(cursor)) {
                AppLogger.error(TAG, "No accounts at all");
                return null;
            } else if (cursor.moveToPosition(index)) {
                return readAccount(cursor);
            } else {
                AppLogger.error(TAG, "Account at position " + index + " does not exist");
                return null;
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Loads every active account in ordinalPosition order, with its decrypted secret key. No
     * active rows gives null rather than an empty list. OMAuthenticationManagerException is logged
     * and rethrown as is; any other exception, including other crypto failures, is wrapped in
     * IllegalStateException, so one bad row fails the whole call.
     */
    public List<UserAccount> getAllAccounts() throws OMAuthenticationManagerException {
        List<UserAccount> accountList = new ArrayList<>();
        Cursor accounts = queryOrderedCursor();
        if (isCursorEmpty(accounts)) {
            closeCursor(accounts);
            return null;
        }
        // Column indexes are looked up once, before the loop, since every row of the cursor has
        // the same columns.
        int nameCol = accounts.getColumnIndex("name");
        int encKeyCol = accounts.getColumnIndex("key");
        int serviceNameCol = accounts.getColumnIndex("serviceName");
        int otpLength = accounts.getColumnIndex("otpLength");
        int otpValidity = accounts.getColumnIndex("otpValidity");
        int sharedSecretEncoding = accounts.getColumnIndex("sharedSecretEncoding");
        int hashingAlgorithm = accounts.getColumnIndex("hashingAlgorithm");
        int iconNameCol = accounts.getColumnIndex("iconName");
        int lastKeyUpdateCol = accounts.getColumnIndex("lastKeyUpdate");
        int deviceIdCol = accounts.getColumnIndex("deviceId");
        int loginUrlCol = accounts.getColumnIndex("loginUrl");
        int requestSigningAlgorithmCol = accounts.getColumnIndex("requestSigningAlgorithm");
        int issuerCol = accounts.getColumnIndex("issuer");
        int pushPreferenceEndpointCol = accounts.getColumnIndex("pushPreferencesEndpoint");
        int senderIdCol = accounts.getColumnIndex("senderId");
        int syncColumn = accounts.getColumnIndex("syncedWithServer");
        int ordinalPositionCol = accounts.getColumnIndex("ordinalPosition");
        try {
            accounts.moveToFirst();
            while (!accounts.isAfterLast()) {
                String deviceId = accounts.getString(deviceIdCol);
                // rows with a device id are MFA accounts, the rest are OAM accounts
                UserAccount userAccount = !TextUtils.isEmpty(deviceId) ? new MFAAccount() : new OAMAccount();
                if (userAccount instanceof MFAAccount) {
                    MFAAccount mfaAccount = (MFAAccount) userAccount;
                    mfaAccount.setLoginUrl(accounts.getString(loginUrlCol));
                    mfaAccount.setRequestSigningAlgorithm(accounts.getString(requestSigningAlgorithmCol));
                    mfaAccount.setDeviceId(deviceId);
                } else {
                    OAMAccount oamAccount = (OAMAccount) userAccount;
                    oamAccount.setPushPreferencesEndpoint(accounts.getString(pushPreferenceEndpointCol));
                }
                String name = accounts.getString(nameCol);
                String serviceName = accounts.getString(serviceNameCol);
                String issuer = accounts.getString(issuerCol);
                String secretKeyEncoding = accounts.getString(sharedSecretEncoding);
                String iconUrl = accounts.getString(iconNameCol);
                String senderId = accounts.getString(senderIdCol);
                userAccount.setUserName(name);
                userAccount.setServiceName(serviceName);
                userAccount.setIssuer(issuer);
                userAccount.setSecretKeyEncoding(secretKeyEncoding);
                userAccount.setIconName(iconUrl);
                userAccount.setSenderId(senderId);
                userAccount.setSyncedWithServer(accounts.getInt(syncColumn) > 0);
                String encKey = accounts.getString(encKeyCol);
                // Only a non-empty stored value is decrypted; otherwise the account keeps no key.
                if (!TextUtils.isEmpty(encKey)) {
                    userAccount.setKey(getCryptoStore().decryptForUser(encKey));
                }
                userAccount.setOtpValidity(accounts.getLong(otpValidity));
                userAccount.setLastKeyUpdateTimestamp(accounts.getLong(lastKeyUpdateCol));
                // A NULL hashing algorithm or OTP length leaves the account object's own value in
                // place instead of overwriting it.
                if (accounts.getString(hashingAlgorithm) != null) {
                    userAccount.setHashingAlgorithm(CryptoScheme.getCryptoScheme(accounts.getString(hashingAlgorithm)));
                }
                if (accounts.getString(otpLength) != null) {
                    userAccount.setOtpLength(accounts.getInt(otpLength));
                }
                userAccount.setOrdinalPosition(accounts.getInt(ordinalPositionCol));
                accountList.add(userAccount);
                accounts.moveToNext();
            }
            return accountList;
        } catch (OMAuthenticationManagerException exe) {
            Log.e(TAG, exe.getMessage(), exe);
            throw exe;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            closeCursor(accounts);
        }
    }

    /**
     * Returns active MFA accounts, meaning rows with both a device id and a login URL. They come
     * in storage order rather than by ordinalPosition, and an empty list is returned when none
     * match.
     */
    public List<MFAAccount> getActiveMfaAccounts() {
        String[] columns = accountColumns();
        List<MFAAccount> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.database.query("accounts", columns, "deviceId IS NOT NULL AND loginUrl IS NOT NULL AND isDeleted = 0", null, null, null, null);
            boolean valid = cursor.moveToFirst();
            while (valid) {
                results.add(readAccount(cursor));
                valid = cursor.moveToNext();
            }
            return results;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Same as getActiveMfaAccounts but for flagged rows, including those renamed by
     * softDeleteAccount, whose names then end in the appended millisecond digits.
     */
    public List<MFAAccount> getSoftDeletedMfaAccounts() {
        String[] columns = accountColumns();
        List<MFAAccount> results = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.database.query("accounts", columns, "deviceId is not null AND loginUrl is not null AND isDeleted = 1 ", null, null, null, null);
            boolean valid = cursor.moveToFirst();
            while (valid) {
                results.add(readAccount(cursor));
                valid = cursor.moveToNext();
            }
            return results;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns active push-capable MFA accounts that have both a push status and a device id,
     * filled with only the fields notifications need plus the policy JSON. No match returns null,
     * while an exception returns the list built so far, so callers must handle both.
     */
    public List<MFAAccount> getActiveIdcsNotificationAccounts() {
        Log.i(TAG, "Inside getActiveIDCSNotificationAccounts");
        List<MFAAccount> modList = new ArrayList<>();
        // The three arguments bind, in order, the two enrollment types and the active flag value
        // 0.
        Cursor accounts = this.database.query("accounts", accountColumns(), "(accountSettingType= ? OR accountSettingType= ?) AND isDeleted= ? AND pushEnrollmentStatus IS NOT NULL AND deviceId IS NOT NULL", new String[]{OMAConstants.EnrollmentType.TOTPAndPUSH.toString(), OMAConstants.EnrollmentType.PUSH.toString(), String.valueOf(0)}, null, null, null);
        try {
            if (!isCursorEmpty(accounts)) {
                int nameCol = accounts.getColumnIndex("name");
                int deviceIdCol = accounts.getColumnIndex("deviceId");
                int issuerCol = accounts.getColumnIndex("issuer");
                int serviceNameCol = accounts.getColumnIndex("serviceName");
                int requestSigningAlgorithmCol = accounts.getColumnIndex("requestSigningAlgorithm");
                int loginUrlCol = accounts.getColumnIndex("loginUrl");
                int policyJsonCol = accounts.getColumnIndex("policyJson");
                accounts.moveToFirst();
                while (!accounts.isAfterLast()) {
                    MFAAccount mfaAccount = new MFAAccount();
                    mfaAccount.setUserName(accounts.getString(nameCol));
                    mfaAccount.initialize(accounts.getString(loginUrlCol), accounts.getString(deviceIdCol), accounts.getString(nameCol), accounts.getString(issuerCol), accounts.getString(serviceNameCol), null, accounts.getString(requestSigningAlgorithmCol));
                    mfaAccount.setPolicyJson(accounts.getString(policyJsonCol));
                    modList.add(mfaAccount);
                    accounts.moveToNext();
                }
                return modList;
            }
        } catch (Exception e) {
            Log.e(TAG, "getActiveIDCSNotificationAccounts!", e);
            return modList;
        } finally {
            closeCursor(accounts);
        }
        return null;
    }

    /**
     * Collects the raw policy JSON of every active account that has one. Accounts with identical
     * policies each add their own copy, and no match gives an empty list.
     */
    public List<String> getPolicyJsons() {
        List<String> results = new ArrayList<>();
        Cursor cursor = this.database.rawQuery("select policyJson from accounts where policyJson is not null AND isDeleted = 0", null, null);
        if (cursor.moveToFirst()) {
            do {
                results.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Returns the highest ordinalPosition among active rows, which createAccount uses to append.
     * MAX always yields exactly one row, holding NULL when no active row exists.
     */
    public int getMaxOrdinalPosition() {
        Cursor cursor = this.database.query("accounts", new String[]{"MAX(ordinalPosition)"}, "isDeleted = 0", null, null, null, null);
        if (!isCursorEmpty(cursor)) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return 0;
    }

    /**
     * Returns active push-capable accounts, limited to those with push status ENROLLED when
     * isEnrolled is true. A row counts as MFA here when deviceId is non-null, while getAllAccounts
     * requires a non-empty id, so a row with an empty device id becomes an MFAAccount here and an
     * OAMAccount there. No match returns null; any exception is logged and returns what was built
     * so far.
     */
    public List<UserAccount> getPushAccounts(boolean isEnrolled) {
        Log.i(TAG, "Inside getNotificationAccounts");
        List<UserAccount> modList = new ArrayList<>();
        Cursor accounts;
        if (isEnrolled) {
            accounts = this.database.query("accounts", null, "(accountSettingType= ? OR accountSettingType= ?) AND isDeleted= ? AND pushEnrollmentStatus= ?", new String[]{OMAConstants.EnrollmentType.TOTPAndPUSH.toString(), OMAConstants.EnrollmentType.PUSH.toString(), String.valueOf(0), OMAConstants.EnrollmentStatus.ENROLLED.toString()}, null, null, null);
        } else {
            accounts = this.database.query("accounts", null, "(accountSettingType= ? OR accountSettingType= ?) AND isDeleted= ?", new String[]{OMAConstants.EnrollmentType.TOTPAndPUSH.toString(), OMAConstants.EnrollmentType.PUSH.toString(), String.valueOf(0)}, null, null, null);
        }
        try {
            if (!isCursorEmpty(accounts)) {
                int nameCol = accounts.getColumnIndex("name");
                int encKeyCol = accounts.getColumnIndex("key");
                int deviceIdCol = accounts.getColumnIndex("deviceId");
                int serviceNameCol = accounts.getColumnIndex("serviceName");
                int otpLength = accounts.getColumnIndex("otpLength");
                int otpValidity = accounts.getColumnIndex("otpValidity");
                int sharedSecretEncoding = accounts.getColumnIndex("sharedSecretEncoding");
                int hashingAlgorithm = accounts.getColumnIndex("hashingAlgorithm");
                int iconUrl = accounts.getColumnIndex("iconName");
                int syncColumn = accounts.getColumnIndex("syncedWithServer");
                int pushRegistrationEndpoint = accounts.getColumnIndex("pushPreferencesEndpoint");
                int encryptionKey = accounts.getColumnIndex("encryptionKey");
                int encryptionIv = accounts.getColumnIndex("encryptionIv");
                int challengeAnswerEndpoint = accounts.getColumnIndex("challengeAnswerEndpoint");
                int senderIdCol = accounts.getColumnIndex("senderId");
                int issuerCol = accounts.getColumnIndex("issuer");
                int requestSigningAlgorithmCol = accounts.getColumnIndex("requestSigningAlgorithm");
                int loginUrlCol = accounts.getColumnIndex("loginUrl");
                accounts.moveToFirst();
                while (!accounts.isAfterLast()) {
                    UserAccount userAccount = accounts.getString(deviceIdCol) != null ? new MFAAccount() : new OAMAccount();
                    String name = accounts.getString(nameCol);
                    userAccount.setUserName(name);
                    String serviceName = accounts.getString(serviceNameCol);
                    userAccount.setServiceName(serviceName);
                    String secretKeyEncoding = accounts.getString(sharedSecretEncoding);
                    userAccount.setSecretKeyEncoding(secretKeyEncoding);
                    String iconUrlString = accounts.getString(iconUrl);
                    userAccount.setIconName(iconUrlString);
                    String encKey = accounts.getString(encKeyCol);
                    if (!TextUtils.isEmpty(encKey)) {
                        userAccount.setKey(getCryptoStore().decryptForUser(encKey));
                    }
                    userAccount.setOtpValidity(accounts.getLong(otpValidity));
                    userAccount.setSyncedWithServer(accounts.getInt(syncColumn) > 0);
                    String senderId = accounts.getString(senderIdCol);
                    userAccount.setSenderId(senderId);
                    // OAM rows get their decrypted key and IV, both endpoints and the sync flag
                    // through configure; MFA rows are instead initialised from login URL, device
                    // id, issuer and signing algorithm.
                    if (userAccount instanceof OAMAccount) {
                        String encKeyValue = accounts.getString(encryptionKey);
                        String encryptKey = null;
                        if (!TextUtils.isEmpty(encKeyValue)) {
                            encryptKey = getCryptoStore().decryptForUser(encKeyValue);
                        }
                        String encryptIvValue = accounts.getString(encryptionIv);
                        String encryptIv = null;
                        if (!TextUtils.isEmpty(encryptIvValue)) {
                            encryptIv = getCryptoStore().decryptForUser(encryptIvValue);
                        }
                        OAMAccount oamAccount = (OAMAccount) userAccount;
                        oamAccount.configure(encryptKey, encryptIv, accounts.getString(pushRegistrationEndpoint), accounts.getString(challengeAnswerEndpoint), accounts.getInt(syncColumn) > 0);
                    } else {
                        MFAAccount mfaAccount = (MFAAccount) userAccount;
                        String issuer = accounts.getString(issuerCol);
                        String loginUrl = accounts.getString(loginUrlCol);
                        String deviceId = accounts.getString(deviceIdCol);
                        String requestSigningAlgorithm = accounts.getString(requestSigningAlgorithmCol);
                        mfaAccount.initialize(loginUrl, deviceId, name, issuer, serviceName, null, requestSigningAlgorithm);
                    }
                    if (accounts.getString(hashingAlgorithm) != null) {
                        userAccount.setHashingAlgorithm(CryptoScheme.getCryptoScheme(accounts.getString(hashingAlgorithm)));
                    }
                    if (accounts.getString(otpLength) != null) {
                        userAccount.setOtpLength(accounts.getInt(otpLength));
                    }
                    modList.add(userAccount);
                    accounts.moveToNext();
                }
                return modList;
            }
        } catch (Exception e) {
            Log.e(TAG, "getAccounts!", e);
            return modList;
        } finally {
            closeCursor(accounts);
        }
        return null;
    }

    /**
     * True when no active row uses this device id. Flagged rows do not hold the id, so it can be
     * used again after markDeleted or softDeleteAccount.
     */
    public boolean isDeviceIdFree(String deviceId) {
        Cursor accounts = null;
        try {
            accounts = this.database.query("accounts", null, "deviceId= ?  AND isDeleted= ?", new String[]{deviceId, String.valueOf(0)}, null, null, null);
            if (accounts == null || accounts.getCount() <= 0) {
                Log.d(TAG, "account either soft deleted or does not exist");
                return true;
            }
            Log.d(TAG, "account exists");
            return false;
        } finally {
            closeCursor(accounts);
        }
    }

    /**
     * True only when a flagged row has exactly this name and service name. softDeleteAccount
     * renames a row as it flags it, so accounts removed that way are not found under their old
     * name; only rows flagged by markDeleted are.
     */
    public boolean isAccountDeleted(String name, String serviceName) {
        Cursor accounts = null;
        try {
            accounts = this.database.query("accounts", null, "name= ? AND serviceName= ?  AND isDeleted= ?", new String[]{name, serviceName, String.valueOf(1)}, null, null, null);
            if (accounts == null || accounts.getCount() <= 0) {
                Log.d(TAG, "account is not deleted");
                return false;
            }
            Log.d(TAG, "account is deleted");
            return true;
        } finally {
            closeCursor(accounts);
        }
    }

    /**
     * Checks the primary key regardless of the delete flag. An account flagged by markDeleted
     * still exists here, while one removed by softDeleteAccount no longer does under its old name.
     */
    public boolean accountExists(String name, String serviceName) {
        Cursor accounts = null;
        try {
            accounts = this.database.query("accounts", null, "name= ? AND serviceName= ? ", new String[]{name, serviceName}, null, null, null);
            if (accounts == null || accounts.getCount() <= 0) {
                Log.v(TAG, "account doesn't exist");
                return false;
            }
            Log.v(TAG, "account already exists");
            return true;
        } finally {
            closeCursor(accounts);
        }
    }

    /**
     * Reads the isManuallyAdded flag for one account. The primary key allows at most one matching
     * row, so the loop ends with that row's value; a missing row or any exception gives false.
     */
    public boolean isManuallyAdded(String name, String serviceName) {
        Log.v(TAG, "check isManuallyAdded for " + name + " : " + serviceName);
        Cursor accounts = this.database.query("accounts", new String[]{"isManuallyAdded"}, "name= ? AND serviceName= ? ", new String[]{name, serviceName}, null, null, null);
        boolean isManuallyAdded = false;
        try {
            if (!isCursorEmpty(accounts)) {
                int manuallyAddedCol = accounts.getColumnIndex("isManuallyAdded");
                accounts.moveToFirst();
                while (!accounts.isAfterLast()) {
                    if (accounts.getInt(manuallyAddedCol) > 0) {
                        isManuallyAdded = true;
                    } else {
                        isManuallyAdded = false;
                    }
                    accounts.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            closeCursor(accounts);
        }
        Log.v(TAG, "isManuallyAdded " + isManuallyAdded);
        return isManuallyAdded;
    }

    /**
     * Clears the synced flag on every row, flagged or not, and returns true when at least one row
     * changed, or false on an empty table.
     */
    public boolean resetSyncedFlags() {
        ContentValues values = new ContentValues();
        values.put("syncedWithServer", 0);
        int updatedCount = this.database.update("accounts", values, null, null);
        Log.d(TAG, "updated: " + updatedCount);
        return updatedCount > 0;
    }
}
