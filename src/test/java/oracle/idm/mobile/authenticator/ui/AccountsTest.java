/*
 * Drives the account list screens as a user would, by clicks, long presses and touch gestures,
 * then checks the add screen's input rules. Accounts are mostly written to the database by store()
 * before the app is launched, and the codes on screen are compared with RFC 4226 and RFC 6238
 * values at the time of the main looper's clock, which the test moves forward. list() and idle()
 * run the main looper for 50 ms so rows are laid out before they are read, and save() fills the
 * add screen, taps Done and returns whichever screen shows next. A new AppDriver launched on the
 * same data models a restart, to check that order, view and deletions persist.
 */
package oracle.idm.mobile.authenticator.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.otp.Base32Decoder;
import app.otp.OtpGenerator;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.crypto.CryptoScheme;

/** The account list's jobs, run as a user does them, then the add screen's checks. */
@RunWith(RobolectricTestRunner.class)
// the app's clock (System.currentTimeMillis) in these classes is the looper clock the test moves
@Config(instrumentedPackages = {"app.validity", "oracle.idm.mobile.authenticator.ui.OTPFragment"})
public class AccountsTest {
    /** RFC 6238's SHA1 key, "12345678901234567890", in Base32. */
    private static final String RFC_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    /** RFC 4226's codes of that key for the counters 0 to 3. */
    private static final String[] RFC_CODES = {"755224", "287082", "359152", "969429"};

    // A new driver for each test, since JUnit makes a new instance per test; setUp uses it before
    // any launch.
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        // Accepting the EULA and granting the camera lets launch reach the accounts screen and the
        // scanner.
        prefs().edit().putString("eula_status", "ACCEPTED").commit();
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void addByHandShowsEachAccountsRfcCode() throws Exception {
        Activity home = driver.launch();
        home.findViewById(R.id.manualAdd).performClick();
        Activity scan = driver.settle();
        scan.findViewById(R.id.vqr_txt_status).performClick(); // "enter a key by hand"
        // Company 1 of the icon list fills the issuer field with Example Bank.
        Activity add = pick(driver.settle(), 1);
        assertEquals("Example Bank", ((EditText) add.findViewById(R.id.issuer)).getText().toString());
        home = save(add, null, "alice", RFC_KEY);
        assertTrue(AppDriver.visibleTexts(home).containsAll(asList("Example Bank", "alice")));
        // The expected code is the RFC code for counter uptime / 30000; at 45 s uptime that is
        // counter 1, "287082". The index stays within the four codes only while the looper clock
        // is under two minutes.
        assertEquals(RFC_CODES[(int) (SystemClock.uptimeMillis() / 30000)], code(home, 0));

        // With the enrollment type set to manual, the add button leads to the icon list, where the
        // footer is chosen.
        prefs().edit().putString("enrollmentType", "manual").commit();
        home.findViewById(R.id.addButton).performClick();
        // The key is given in lower case with spaces and a dash, which the screen accepts.
        home = save(pick(driver.settle(), -1), "Other", "bob", "jbsw y3dp-ehpk 3pxp");
        assertEquals(2, list(home).getChildCount());
        // The expected code for the second account comes from OtpGenerator.formatTotp with the
        // key's bytes, a 30-second period, 6 digits and SHA1 at the current second.
        assertEquals(OtpGenerator.formatTotp(home, SystemClock.uptimeMillis() / 1000, 0, 30,
                "Hello!\u00de\u00ad\u00be\u00ef".getBytes("ISO-8859-1"), 6, false, CryptoScheme.SHA1), code(home, 1));
        // Tapping the first row expands it and folds the second, whose code is then null.
        list(home).getChildAt(0).performClick();
        assertEquals(RFC_CODES[(int) (SystemClock.uptimeMillis() / 30000)], code(home, 0));
        assertNull(code(home, 1));
    }

    @Test
    public void codesFollowTheClockWithTheirOwnLengthPeriodAndHash() throws Exception {
        // Three accounts in creation order: SHA1 with 6 digits every 30 s, SHA512 with 8 digits
        // every 30 s, SHA256 with 8 digits every 60 s.
        store("sha1", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        store("sha512", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
                + "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA=", CryptoScheme.SHA512, 8, 30);
        store("sha256", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====", CryptoScheme.SHA256, 8, 60);
        Activity home = driver.launch();
        // At 45.05 s the 30-second counter is 1, and 15 s of the 30–60 s period remain; the extra
        // 50 ms puts the clock just past the whole second.
        idleUntil(45050);
        assertEquals("287082", code(home, 0));
        assertEquals("Expires in 15 seconds", ring(home, 0));
        idleUntil(59050);
        // Expanding the second row shows its code, since a folded row shows none.
        list(home).getChildAt(1).performClick();
        assertEquals("90693936", code(home, 1)); // RFC 6238, SHA512 at 59 s
        // At 60.05 s a new 30-second period has begun, so the code changes and the ring shows the
        // full 30 s.
        idleUntil(60050);
        assertNotEquals("90693936", code(home, 1));
        assertEquals("Expires in 30 seconds", ring(home, 1));
        // At 119.05 s the 60-second counter is 1, the same as the 30-second counter at 59 s, so
        // RFC 6238's SHA256 code at 59 s applies.
        idleUntil(119050);
        list(home).getChildAt(2).performClick();
        assertEquals("46119246", code(home, 2)); // RFC 6238, SHA256 at 59 s, here the 2nd 60 s period
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapCopiesTheExpandedCodeAndExpandsAnotherRow() {
        store("alice", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        store("bob", "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30);
        // An account name of 100 n characters, long enough to force the text to fit.
        store(new String(new char[100]).replace('\0', 'n'), "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30);
        Activity home = driver.launch();
        // The first row starts expanded; its title must keep the size of a folded row's title.
        TextView expanded = list(home).getChildAt(0).findViewById(R.id.title);
        assertEquals(((TextView) list(home).getChildAt(1).findViewById(R.id.title)).getTextSize(), expanded.getTextSize(), 0); // not shrunk
        String code = code(home, 0);
        // Tapping the already expanded row copies its code to the clipboard and shows a
        // confirmation.
        list(home).getChildAt(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        idle();
        assertTrue(AppDriver.visibleTexts(home).contains("Passcode copied"));
        // Tapping another row expands it and folds the first, without changing the clipboard.
        list(home).getChildAt(1).performClick();
        idle();
        assertNull(code(home, 0));
        assertTrue(code(home, 1).matches("\\d{6}"));
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        list(home).getChildAt(2).performClick(); // a long name, expanded while its code counts down
        // Three seconds of countdown pass with the long name expanded; its size must then be no
        // more than 10 pixels under a normal name's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        float nameSize = ((TextView) list(home).getChildAt(1).findViewById(R.id.name)).getTextSize();
        assertTrue(((TextView) list(home).getChildAt(2).findViewById(R.id.name)).getTextSize() >= nameSize - 10); // shrunk once, then cut
    }

    @Test
    public void gridFromTheDrawerShowsTheAddCellAndTheSelectedCodeAndIsKept() {
        store("alice", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        store("bob", "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30);
        Activity home = driver.launch();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertEquals("Grid view", drawer.getMenu().findItem(R.id.mnu_otp_view).getTitle().toString());
        // Performs the drawer's view item, which switches to the grid; the item's title then
        // offers the list view.
        drawer.getMenu().performIdentifierAction(R.id.mnu_otp_view, 0);
        idle();
        assertEquals("List view", drawer.getMenu().findItem(R.id.mnu_otp_view).getTitle().toString());
        // Three cells: the add cell first, then the two accounts.
        assertEquals(3, list(home).getChildCount());
        assertTrue(list(home).getChildAt(0).findViewById(R.id.addform).isShown());
        // The first account is selected at first, and its name and code appear in the panel above
        // the grid.
        assertEquals("alice", ((TextView) home.findViewById(R.id.account_name)).getText().toString());
        assertEquals(RFC_CODES[(int) (SystemClock.uptimeMillis() / 30000)], ((TextView) home.findViewById(R.id.otp)).getText().toString());
        // Tapping bob's cell selects it for the panel.
        list(home).getChildAt(2).performClick();
        idle();
        assertEquals("bob", ((TextView) home.findViewById(R.id.account_name)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.otp)).getText().toString().matches("\\d{6}"));

        // A new driver launched on the same data: the grid and the selection of bob are kept.
        home = new AppDriver().launch();
        assertEquals(3, list(home).getChildCount());
        assertEquals("bob", ((TextView) home.findViewById(R.id.account_name)).getText().toString());
    }

    @Test
    public void editRenamesChangesTheIconAndTheKeyOfAHandAddedAccount() throws Exception {
        store("alice", "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30);
        Activity home = driver.launch();
        // A long press starts the action mode, whose edit item sits in the window's decor view.
        list(home).getChildAt(0).performLongClick();
        home.getWindow().getDecorView().findViewById(R.id.action_edit_account).performClick();
        Activity edit = driver.settle();
        // The stored key is masked, but the field stays editable for a hand-added account.
        assertEquals("**********", ((EditText) edit.findViewById(R.id.secret_key)).getText().toString());
        assertTrue(edit.findViewById(R.id.secret_key).isEnabled());

        // The icon header opens the company icon list, where the first company is picked.
        edit.findViewById(R.id.header_system).performClick();
        Activity icons = driver.settle();
        assertTrue(AppDriver.visibleTexts(icons).contains("Change icon"));
        ListView companies = icons.findViewById(R.id.companyList);
        companies.performItemClick(companies.getChildAt(0), 0, 0);
        // The icon screen's result is handed to the edit screen by hand, since Robolectric does
        // not deliver results between activities.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
                shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        home = save(edit, "Acme Corp", "carol", RFC_KEY);
        assertTrue(AppDriver.visibleTexts(home).containsAll(asList("Acme Corp", "carol")));
        assertFalse(AppDriver.visibleTexts(home).contains("alice"));
        assertEquals(RFC_CODES[(int) (SystemClock.uptimeMillis() / 30000)], code(home, 0));
        UserAccount carol = db().getAllAccounts().get(0);
        // The chosen company sets the icon name to acme, and the new key replaces the old one.
        assertEquals("acme", carol.getIconName());
        assertEquals(RFC_KEY, carol.getKey());
    }

    @Test
    public void deleteRemovesTheAccountForGoodAndTheEmptyStateShowsAtLast() throws Exception {
        store("alice", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        store("bob", "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30);
        Activity home = driver.launch();
        // The first row is deleted, and a confirmation message shows.
        delete(home, 0);
        assertTrue(AppDriver.visibleTexts(home).contains("Account removed"));
        assertFalse(AppDriver.visibleTexts(home).contains("alice"));
        // A restart shows one row, so the deletion was stored.
        home = new AppDriver().launch();
        assertEquals(1, list(home).getChildCount());
        delete(home, 0);
        assertTrue(AppDriver.visibleTexts(home).contains("No accounts yet. Add one to get passcodes."));
        // With no accounts left, the database returns null rather than an empty list.
        assertNull(db().getAllAccounts());
        assertTrue(AppDriver.visibleTexts(new AppDriver().launch()).contains("No accounts yet. Add one to get passcodes."));
    }

    @Test
    public void storedLogoFileIsClosedOnceItsRowIsBound() throws Exception {
        // A one-byte logo file named tenant1 in the companyIcon directory, which the account
        // refers to by icon name.
        File logo = new File(driver.app.getDir("companyIcon", Context.MODE_PRIVATE), "tenant1");
        Files.write(logo.toPath(), new byte[] {1});
        MFAAccount account = new MFAAccount();
        // Created as a server account with a device id, then given a key and the logo's icon name.
        account.initialize("https://idcs.example/", "device1", "alice", "Example", "Example", null, null);
        account.setKey(RFC_KEY);
        account.setIconName("tenant1");
        db().createAccount(account);
        // Launching lays out the list, so the row that shows the logo is bound.
        list(driver.launch());
        // Each entry under /proc/self/fd links to a file the process holds open; the logo must not
        // be among them, so this check depends on a Linux-style /proc.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) { // the files this process holds open
            for (Path file : files) {
                assertNotEquals(logo.getCanonicalPath(), file.toFile().getCanonicalPath());
            }
        }
    }

    @Test
    public void gridWithLinksOnlyShowsTheAccountLeftAfterADelete() throws Exception {
        store("alice", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        store("bob", "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30);
        // Grid view with enrollment by links only, so the grid has no add cell.
        prefs().edit().putString("otpView", "GRID").putString("enrollmentType", "deeplink_only").commit(); // no add cell
        Activity home = driver.launch();
        home.findViewById(R.id.edit_layout).performLongClick(); // the expanded account, alice
        home.getWindow().getDecorView().findViewById(R.id.action_delete_account).performClick();
        // Idling lets the confirmation dialog show before its remove button is tapped.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_remove).performClick();
        idle();
        // The empty state stays hidden, and the panel moves to bob, the account left.
        assertEquals(View.GONE, home.findViewById(R.id.layout_empty_state).getVisibility());
        assertEquals("bob", ((TextView) home.findViewById(R.id.account_name)).getText().toString());
    }

    @Test
    public void editedListIsReloadedAlsoWhenACollectionRunsMeanwhile() throws Exception {
        store("alice", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        Activity home = driver.launch();
        list(home).getChildAt(0).performLongClick();
        home.getWindow().getDecorView().findViewById(R.id.action_edit_account).performClick();
        // The edit screen's intent is taken without running that screen.
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        store("bob", "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30); // saved on the edit screen
        // Returning RESULT_OK to the list makes it reload the accounts.
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, null);
        System.gc(); // while the list is read in the background
        // The reload runs in the background; this waits up to 100 × 20 ms, 2 s, for the second
        // row, with list() idling the looper on each pass.
        for (int i = 0; i < 100 && list(home).getChildCount() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, list(home).getChildCount());
    }

    @Test
    public void dragReordersAndTheOrderIsKept() throws Exception {
        store("alice", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        store("bob", "JBSWY3DPEHPK3PXP", CryptoScheme.SHA1, 6, 30);
        Activity home = driver.launch();
        RecyclerView list = list(home);
        View row = list.getChildAt(0);
        // The touch goes to the centre of the first row.
        float x = row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        // Held for one second without moving, the press becomes a long press that starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // long press
        // Ten moves of a tenth of a row height each carry the row one row down, idling 20 ms
        // between them.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 10f, down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Lifted one row lower, so alice lands below bob; the order must also survive a restart.
        touch(list, MotionEvent.ACTION_UP, x, y + row.getHeight(), down);
        idle();
        assertEquals(asList("bob", "alice"), names(home));
        assertEquals(asList("bob", "alice"), names(new AppDriver().launch()));
    }

    @Test
    public void addScreenReportsEachMistakeAndAcceptsBase32Keys() throws Exception {
        store("alice", RFC_KEY, CryptoScheme.SHA1, 6, 30);
        // The icon list is started directly and its footer picked, so the add screen uses the
        // default icon.
        Activity add = pick(driver.start(new Intent(driver.app, SelectAccountIconActivity.class)), -1);
        // 100 n characters and 512 A characters give names and keys at and just past the limits.
        String name100 = new String(new char[100]).replace('\0', 'n');
        String key512 = new String(new char[512]).replace('\0', 'A');
        // Each row: company, account name, key and the message expected. name100.substring(49) is
        // 51 characters, one past the 50 allowed; " - " holds nothing once spaces and dashes are
        // dropped; "J" is one Base32 character, 5 bits. The last row repeats the name and company
        // of the stored account.
        String[][] refused = {
                {"", "bob", RFC_KEY, "Enter a company name."},
                {name100.substring(49), "bob", RFC_KEY, "The company name can have at most 50 characters."},
                {"Other", " ", RFC_KEY, "Enter an account name."},
                {"Other", name100 + "n", RFC_KEY, "The account name can have at most 100 characters."},
                {"Other", "bob", " - ", "Enter a key."},
                {"Other", "bob", key512 + "A", "The key can have at most 512 characters."},
                {"Other", "bob", "JBSWY3DPEHPK3PX1", "The key is not valid."}, // 1 is not Base32
                {"Other", "bob", "JBSWY3DP*HPK3PXP", "The key is not valid."},
                {"Other", "bob", "J", "The key is not valid."}, // under one byte
                {"Example Bank", "alice", RFC_KEY, "An account with this name already exists."}};
        for (String[] mistake : refused) {
            // On each mistake save returns the same add screen, which is what this asserts, and a
            // dialog shows the message.
            assertEquals(mistake[3], add, save(add, mistake[0], mistake[1], mistake[2]));
            assertEquals(mistake[3], dialogText());
        }
        // Limits exactly met: a 50-character company and a 100-character name, with a lower-case
        // key written with a space, a dash and padding.
        assertEquals(OMAActivity.class, save(add, name100.substring(50), name100, "mzxw 6ytb-oi======").getClass());
        // 512 Base32 characters carry 512 × 5 = 2560 bits, the 320 bytes checked below.
        assertEquals(OMAActivity.class, save(add, "Other", "bob", key512).getClass());
        List<UserAccount> accounts = db().getAllAccounts();
        // Accounts come back in creation order.
        assertEquals(asList("alice", name100, "bob"), asList(accounts.get(0).getName(), accounts.get(1).getName(), accounts.get(2).getName()));
        assertEquals("foobar", new String(new Base32Decoder().decode(accounts.get(1).getKey()), "US-ASCII"));
        assertEquals(320, new Base32Decoder().decode(accounts.get(2).getKey()).length);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(driver.app);
    }

    private static AccountDb db() {
        return OMAApplication.getInstance().getAccountDatabase();
    }

    /** An account as an enrollment stores it, before the app starts. */
    private static void store(String name, String key, CryptoScheme hash, int digits, long period) {
        UserAccount account = new UserAccount();
        account.setUserName(name);
        account.setServiceName("Example Bank");
        account.setIssuer("Example Bank");
        account.setKey(key);
        account.setHashingAlgorithm(hash);
        account.setOtpLength(digits);
        account.setOtpValidity(period);
        account.setManuallyAdded(true);
        try {
            db().createAccount(account);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks a company of the icon list (-1: the footer, "use the default icon"). */
    private Activity pick(Activity icons, int company) {
        ListView companies = icons.findViewById(R.id.companyList);
        // The footer is taken as the third child of the list's parent view.
        if (company < 0) {
            ((ViewGroup) companies.getParent()).getChildAt(2).performClick();
        } else {
            companies.performItemClick(companies.getChildAt(company), company, company);
        }
        return driver.settle();
    }

    /** Types into the add screen and taps Done: the screen that shows then (the add screen on a mistake). */
    private Activity save(Activity add, String company, String name, String key) {
        // A null company leaves the issuer field as it was.
        if (company != null) {
            ((EditText) add.findViewById(R.id.issuer)).setText(company);
        }
        ((EditText) add.findViewById(R.id.account_name)).setText(name);
        ((EditText) add.findViewById(R.id.secret_key)).setText(key);
        // Done is a menu item, clicked through the activity's shadow.
        shadowOf(add).clickMenuItem(R.id.add_button);
        Activity shown = driver.settle();
        // One more idle after settling so the list or the error dialog is laid out.
        idle();
        return shown;
    }

    /** The text of the dialog that shows, which is then closed. */
    private static String dialogText() {
        // The text comes from the standard message view when that has any, otherwise from the
        // first non-empty text among the dialog's views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        // Dismissed so that the next mistake's dialog is the latest one.
        dialog.dismiss();
        return message != null && message.getText().length() > 0 ? message.getText().toString() : texts.get(0);
    }

    // Depth-first, with a parent's text before its children's, in child order.
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void delete(Activity home, int row) {
        list(home).getChildAt(row).performLongClick();
        home.getWindow().getDecorView().findViewById(R.id.action_delete_account).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_remove).performClick();
        idle();
    }

    private static RecyclerView list(Activity home) {
        // Idles first so the rows are laid out when the list is read.
        idle();
        return home.findViewById(R.id.otp_list);
    }

    /** The code on a list row, null while the row is folded. */
    private static String code(Activity home, int row) {
        TextView code = list(home).getChildAt(row).findViewById(R.id.new_code);
        // isShown is false while the row is folded, hence null.
        return code.isShown() ? code.getText().toString() : null;
    }

    private static CharSequence ring(Activity home, int row) {
        // The progress ring's content description holds the remaining time, such as "Expires in 15
        // seconds".
        return list(home).getChildAt(row).findViewById(R.id.progress_bar_inner).getContentDescription();
    }

    private static List<String> names(Activity home) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // Every event of a gesture keeps the down time of its first event, with the current uptime
        // as its event time; recycle returns the event to the pool afterwards.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the main looper run a frame, so that the lists lay out their rows. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void idleUntil(long uptimeMillis) {
        // Moves the clock in steps of at most one second, running what falls due on the way, with
        // the last step exactly the remainder.
        while (SystemClock.uptimeMillis() < uptimeMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, uptimeMillis - SystemClock.uptimeMillis())));
        }
    }
}
