/*
 * Robolectric tests of how AccountDb stores accounts. One test writes an account, starts a new
 * AppDriver so the app's singletons reload from storage, and reads the account back. It then opens
 * the database file directly to check that the key column does not hold the key text. The other
 * test plants keys in two forms and lists both accounts as failed migrations in a preference. It
 * checks that retryFailedAccountMigrations drops the entry it can now migrate and that clear
 * empties the list.
 */
package oracle.idm.mobile.authenticator.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.localauth.LocalAuthCrypto;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.crypto.CryptoScheme;

@RunWith(RobolectricTestRunner.class)
public class AccountDbTest {
    /**
     * Key text set on the accounts. The first test searches the stored column for it in upper
     * case; the second plants it both encrypted through LocalAuthCrypto and as plain text.
     */
    private static final String KEY = "JBSWY3DPEHPK3PXP";

    @Test
    public void accountIsReadBackAfterARestartAndItsKeyIsNotStoredInPlainText() throws Exception {
        AppDriver driver = new AppDriver();
        UserAccount account = new UserAccount();
        account.setUserName("alice");
        account.setServiceName("Example Bank");
        account.setIssuer("Example Bank");
        account.setKey(KEY);
        account.setHashingAlgorithm(CryptoScheme.SHA256);
        account.setOtpLength(8);
        account.setOtpValidity(60);
        new AccountDb(driver.app).createAccount(account);

        // The new driver is not kept: the reads below still go through the first driver's app
        // context.
        new AppDriver(); // a new process: the app's singletons start again from what is stored
        List<UserAccount> accounts = new AccountDb(driver.app).getAllAccounts();
        assertEquals(1, accounts.size());
        UserAccount read = accounts.get(0);
        // Joining six fields with slashes puts all of them in one failure message; getName is
        // expected to give back the user name set above.
        assertEquals("alice/Example Bank/" + KEY + "/SHA256/8/60", read.getName() + "/" + read.getServiceName() + "/"
                + read.getKey() + "/" + read.getHashingAlgorithm() + "/" + read.getOtpLength() + "/" + read.getOtpValidity());

        // The file is opened directly, bypassing AccountDb, so the check sees the column as
        // written to disk; read-only mode keeps the test from changing it.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(driver.app.getDatabasePath("OMADb.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = raw.query("accounts", new String[] {"key"}, "name = ?", new String[] {"alice"}, null, null, null);
        cursor.moveToFirst();
        String stored = cursor.getString(0);
        cursor.close();
        raw.close();
        // Upper-casing the stored value also catches the key if it were stored in lower case; the
        // stored value becomes the failure message.
        assertFalse(stored, stored.toUpperCase().contains(KEY));
    }

    @Test
    public void failedKeyMigrationsAreRetriedAndOnesThatFailAgainStayListed() throws Exception {
        AppDriver driver = new AppDriver();
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AccountDb db = new AccountDb(driver.app);
        // Both accounts are created without a key; their key column is overwritten below.
        for (String name : new String[] {"alice", "malice"}) {
            UserAccount account = new UserAccount();
            account.setUserName(name);
            account.setServiceName("Example Bank");
            account.setHashingAlgorithm(CryptoScheme.SHA1);
            db.createAccount(account);
        }
        // alice's key as the earlier version stored it; malice's can't be decrypted
        ContentValues old = new ContentValues();
        old.put("key", LocalAuthCrypto.encryptString(driver.app, KEY));
        db.database.update("accounts", old, "name = ?", new String[] {"alice"});
        // The same ContentValues is reused, now holding the key text unencrypted.
        old.put("key", KEY);
        db.database.update("accounts", old, "name = ?", new String[] {"malice"});
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(driver.app);
        // Entries are user:service pairs, each ending with a comma.
        preferences.edit().putString("update7To8FailedAccounts", "malice:Example Bank,alice:Example Bank,").commit();

        db.retryFailedAccountMigrations();
        // Only malice's entry is left, still with its trailing comma, because its key fails again.
        assertEquals("malice:Example Bank,", preferences.getString("update7To8FailedAccounts", null));
        // After the retry, alice's column decrypts through the current crypto store back to the
        // original key.
        assertEquals(KEY, db.getCryptoStore().decryptForUser(
                DatabaseUtils.stringForQuery(db.database, "select key from accounts where name = ?", new String[] {"alice"})));
        // clear leaves the failure list as an empty string rather than removing the preference.
        db.clear();
        assertEquals("", preferences.getString("update7To8FailedAccounts", null));
    }
}
