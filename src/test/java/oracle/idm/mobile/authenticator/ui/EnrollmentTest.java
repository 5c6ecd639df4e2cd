/*
 * Drives the app end to end under Robolectric to check how accounts get enrolled: a QR code is
 * drawn into a camera preview frame and fed to the scan screen, links are started as VIEW intents,
 * and online enrollment runs against an IdentityServer started in-process on free ports. The tests
 * that scan reach the scan screen through scanScreen, which grants the camera and opens home first
 * when it is not in front, and then hand that settled screen to scan. Results are read back from
 * the account database, the latest dialog, the visible texts and a TOTP code computed here. The
 * server field is set only by tests that start a server, and it is stopped after each test.
 */
package oracle.idm.mobile.authenticator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import idserver.IdentityServer;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.connection.SSLExceptionEvent;

/**
 * Scan and enroll from the app's start: QR codes through the camera, links, duplicates, online
 * enrollment against the identity server stand-in (also over HTTPS with an untrusted certificate).
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private static final String SECRET = "JBFHX9CSUMMI2IFV"; // "Hello!" 0xDEADBEEF
    /**
     * The TOTP enrollment link shared by the offline tests; the duplicate test swaps only the
     * secret, so the issuer and account name stay the same.
     */
    private static final String URI = "otpauth://totp/Acme:alice?secret=" + SECRET + "&issuer=Acme";

    /**
     * JUnit creates a fresh instance for each test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Null unless a test starts a server; stopServer checks it, so tests without a server, and the
     * one that stops the server itself and nulls the field, don't stop it twice.
     */
    private IdentityServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void scannedTotpQrAddsTheAccountWithItsCode() throws Exception {
        // scan returns the activity in front once the camera has been released, which for a valid
        // link is the home screen.
        Activity home = scan(scanScreen(), URI);
        assertEquals(OMAActivity.class, home.getClass());
        // String.valueOf keeps a log item with a null message from failing the check.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, String.valueOf(log.msg).contains(SECRET)); // the log is readable by other tools
        }
        // ISO-8859-1 maps each of these chars to exactly one byte, so the array is the raw key
        // that showsCode feeds to totp.
        byte[] key = "Hello!\u00de\u00ad\u00be\u00ef".getBytes(StandardCharsets.ISO_8859_1);
        // Passes if the screen shows the issuer, the account and the code of the current or
        // previous 30-second step.
        assertTrue(showsCode(home, key, "Acme", "alice"));
    }

    @Test
    public void scannedQrWithoutAnEnrollmentUriOrWithBadValuesIsRefused() throws Exception {
        Activity screen = scanScreen();
        // Three refused inputs: plain text, a link whose secret has characters that are not
        // base32, and a link with no account label.
        for (String text : new String[] {"Hello, world", "otpauth://totp/Acme:alice?secret=1!1!&issuer=Acme",
                "otpauth://totp/?secret=" + SECRET + "&issuer=Acme"}) {
            // A refused code leaves the same scan screen up, and scan returns it once the camera
            // is released.
            assertEquals(screen, scan(screen, text));
            // Each refusal shows the configuration-error text; the neutral click after it
            // dismisses the dialog, so the next round reads a fresh one.
            assertEquals(screen.getString(R.string.string_configuration_wrong_message), dialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        }
        assertTrue(accounts().isEmpty());
    }

    @Test
    public void linksGoToTheSameEnrollment() throws Exception {
        // home() accepts the EULA and launches first, so the VIEW intents reach a running app.
        home();
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(URI)));
        // The app's own scheme goes through the same enrollment as otpauth; the second start ends
        // on home listing both accounts.
        Activity home = driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "oraclemobileauthenticator://totp/Example:bob?secret=" + SECRET + "&issuer=Example")));
        assertEquals(OMAActivity.class, home.getClass());
        assertTrue(AppDriver.visibleTexts(home).containsAll(Arrays.asList("Acme", "alice", "Example", "bob")));
    }

    @Test
    public void duplicateIsRenamedReplacedOrCancelled() throws Exception {
        scan(scanScreen(), URI);
        // Same issuer and name with a different secret, so the app treats it as a duplicate.
        Activity duplicate = scan(scanScreen(), URI.replace(SECRET, "GEZDGNBVGY3TQOJQ"));
        assertEquals(DuplicateAccountDialogActivity.class, duplicate.getClass());
        duplicate.findViewById(R.id.rename_duplicate_account).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // Rename proposes the existing name with a -1 suffix.
        assertEquals("alice-1", ((TextView) rename.findViewById(R.id.account_name)).getText().toString());
        rename.findViewById(R.id.ok).performClick();
        // settle lets queued work run and returns the activity then in front.
        assertEquals(OMAActivity.class, driver.settle().getClass());
        assertEquals(2, accounts().size());

        // Replace overwrites alice at Acme in place: the count stays at two and the stored key
        // becomes the new secret.
        scan(scanScreen(), URI.replace(SECRET, "GEZDGNBVGY3TQOJQ")).findViewById(R.id.replace_duplicate_account).performClick();
        assertEquals(OMAActivity.class, driver.settle().getClass());
        assertEquals(2, accounts().size());
        assertEquals("GEZDGNBVGY3TQOJQ", key("alice", "Acme"));

        Activity scan = scanScreen();
        // Cancelling returns to the very same scan screen instance and leaves the stored key
        // unchanged.
        scan(scan, URI).findViewById(R.id.cancelButton1).performClick();
        assertEquals(scan, driver.settle());
        assertEquals("GEZDGNBVGY3TQOJQ", key("alice", "Acme"));
    }

    @Test
    public void onlineEnrollmentWithPush() throws Exception {
        // Port 0 for both: the server takes any free ports.
        server = IdentityServer.start(0, 0);
        // The admin call creates an enrollment for alice with TOTP and push; its uri is what the
        // QR code carries, and deviceId names the device record polled below.
        JSONObject enrollment = admin("POST", "admin/enrollments", "{\"user\":\"alice\",\"serviceType\":\"TOTP+PUSH\"}");
        Activity screen = scanScreen();
        // Notifications start denied so the app has to ask; the test then grants the permission
        // and reports the result itself by calling onRequestPermissionsResult.
        shadowOf(driver.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS); // asked for, then granted
        scan(screen, enrollment.getString("uri"));
        // Waits until the home screen has made a permission request.
        Activity asking = await(() -> driver.current() instanceof OMAActivity && shadowOf(driver.current()).getLastRequestedPermission() != null);
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        asking.onRequestPermissionsResult(200, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Push registration is done once the server's device record carries a push token.
        Activity home = await(() -> driver.current() instanceof OMAActivity
                && admin("GET", "admin/devices/" + enrollment.getString("deviceId"), null).has("pushToken"));
        JSONObject registered = admin("GET", "admin/devices/" + enrollment.getString("deviceId"), null);

        assertEquals(OMAActivity.class, home.getClass());
        // The device verified its OTP, registered PUSH, sent the same token at both places in the
        // record, and stores the server's secret under the issuer Example Company.
        assertTrue(registered.getBoolean("otpVerified"));
        assertTrue(registered.getJSONObject("registration").getJSONArray("authTypes").toString().contains("PUSH"));
        assertEquals(registered.getString("pushToken"), registered.getJSONObject("details").getString("pushToken"));
        assertEquals(registered.getString("otpSecret"), key("alice", "Example Company"));
        // Opens the app's database file read-only to check the enrollment status column directly.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(driver.app.getDatabasePath("OMADb.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("ENROLLED", DatabaseUtils.stringForQuery(db, "select otpEnrollmentStatus from accounts", null));
        db.close();
        // The record also holds the key bytes in standard Base64; they must give the code shown on
        // the home screen.
        byte[] key = java.util.Base64.getDecoder().decode(registered.getString("key"));
        assertTrue(showsCode(home, key, "Example Company", "alice"));
        // The tenant's logo was stored in the companyIcon directory under the tenant's name.
        assertTrue(new File(driver.app.getDir("companyIcon", 0), "tenant1").length() > 0);
        // Exactly one policy was kept, with the signing algorithm and without the OTP secret.
        List<String> policies = OMAApplication.getInstance().getAccountDatabase().getPolicyJsons();
        assertEquals(1, policies.size());
        assertTrue(policies.get(0).contains("\"requestSigningAlgo\":\"SHA256withRSA\""));
        assertFalse(policies.get(0).contains("otpSecret"));
    }

    @Test
    public void refusedEnrollmentAndSilentServerAddNothing() throws Exception {
        server = IdentityServer.start(0, 0);
        // An empty body asks for the server's default enrollment.
        JSONObject enrollment = admin("POST", "admin/enrollments", "{}");
        // Swaps the real otp in the link for a wrong one, so the server refuses the registration.
        String wrongCode = enrollment.getString("uri").replace("otp=" + enrollment.getString("otp"), "otp=0000");
        Activity screen = scanScreen();
        scan(screen, wrongCode);
        await(() -> screen.getString(R.string.generic_error_message).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // With the server stopped and the field nulled, stopServer skips it; the same valid link
        // now fails to connect.
        server.stop();
        server = null;
        scan(screen, enrollment.getString("uri"));
        // A failed connection shows the ssl_error_message text, and the scan screen stays in
        // front.
        await(() -> screen.getString(R.string.ssl_error_message).equals(dialogMessage()));
        assertEquals(screen, driver.current());
        assertTrue(accounts().isEmpty());
    }

    @Test
    public void untrustedCertificateIsShownThenRejectedOrAccepted() throws Exception {
        server = IdentityServer.start(0, 0);
        // An enrollment whose link points at the HTTPS port, served with the server's self-signed
        // certificate.
        JSONObject enrollment = admin("POST", "admin/enrollments", "{\"https\":true}");
        Activity screen = scanScreen();
        // The validity text the dialog must contain, built with the default date format from the
        // certificate's two dates.
        DateFormat date = SimpleDateFormat.getDateInstance();
        String validity = screen.getString(R.string.valid_from, date.format(server.getCertificate().getNotBefore()),
                date.format(server.getCertificate().getNotAfter()));
        // First round rejects, and the next round's isEmpty check proves no account was added;
        // second round accepts and enrollment goes on.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(accounts().isEmpty());
            scan(screen, enrollment.getString("uri"));
            // Polls for the untrusted-connection dialog; dialogMessage returns null while none is
            // showing.
            await(() -> dialogMessage() != null && dialogMessage().contains(screen.getString(R.string.untrusted_connection)));
            String message = dialogMessage();
            assertTrue(message, message.contains(screen.getString(R.string.issued_to, "127.0.0.1"))
                    && message.contains(screen.getString(R.string.issued_by, "127.0.0.1")) && message.contains(validity));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        }
        // After accepting, enrollment completes and lands on home with one account.
        Activity home = await(() -> driver.current() instanceof OMAActivity);
        assertEquals(1, accounts().size());
        assertTrue(AppDriver.visibleTexts(home).contains("Example Company"));

        // A subject with only O: the dialog is expected to show the whole subject, O=Example, as
        // issued-to.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair(); // a certificate with no common name
        X500Name name = new X500Name("O=Example");
        // Self-signed, serial 1, with equal start and end dates; only its subject is checked.
        X509Certificate noName = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        ((OMAActivity) home).showSslErrorDialog(null, new SSLExceptionEvent(new X509Certificate[] {noName}, new URL(server.httpUrl())), null);
        assertTrue(dialogMessage().contains(home.getString(R.string.issued_to, "O=Example")));
    }

    @Test
    public void statusTextOpensManualAddAndCameraPermissionIsAskedFor() throws Exception {
        // Camera denied, so the scan screen asks for it when it opens.
        shadowOf(driver.app).denyPermissions(Manifest.permission.CAMERA);
        home().findViewById(R.id.addButton).performClick();
        Activity screen = driver.settle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Tapping the status text leads to manual add, which opens the account icon picker.
        screen.findViewById(R.id.vqr_txt_status).performClick();
        assertEquals(SelectAccountIconActivity.class, driver.settle().getClass());
        // A denial result makes the scan screen finish and show a toast.
        screen.onRequestPermissionsResult(200, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertEquals("Permission required!!", ShadowToast.getTextOfLatestToast());
    }

    private Activity home() {
        // The accepted EULA lets launch go straight to home; commit writes the value before launch
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("eula_status", "ACCEPTED").commit();
        // Granted up front so home does not stop to ask for notifications.
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return driver.launch();
    }

    private Activity scanScreen() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        // Reuses home when it is already in front, as for the second and third scans in the
        // duplicate test.
        Activity home = driver.current() instanceof OMAActivity ? driver.current() : home();
        home.findViewById(R.id.addButton).performClick();
        return driver.settle();
    }

    /** The surface comes up, the camera opens and hands a preview frame holding a QR code of the text. */
    private Activity scan(Activity screen, String text) throws Exception {
        // The activity's private camera field is read by reflection: it is null until a surface
        // callback opens the camera, and scan waits for it to turn null again when the scan ends.
        Field field = QRCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        SurfaceHolder holder = ((SurfaceView) screen.findViewById(R.id.vqr_surfaceview)).getHolder();
        // Calls surfaceCreated on the registered callbacks, over a copy of their list, until one
        // has opened the camera.
        for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
            if (field.get(screen) == null) {
                callback.surfaceCreated(holder);
            }
        }
        Camera camera = (Camera) field.get(screen);
        // The preview is running once the app has added a callback buffer.
        await(() -> !shadowOf(camera).getAddedCallbackBuffers().isEmpty());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Delivers one frame at the camera's preview size, in place of a real preview.
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        return await(() -> field.get(screen) == null);
    }

    /** An NV21 frame: the QR code in the luminance plane, neutral chroma. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code takes three quarters of the shorter side, centred: for a 640x480 preview, side
        // is 360, left 140 and top 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes: 640x480
        // gives 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 makes every chroma byte neutral; the luminance plane is overwritten below.
        Arrays.fill(frame, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && y >= top && x < left + side && y < top + side && matrix.get(x - left, y - top);
                // Dark modules get 16 and the rest 235, the black and white ends of video
                // luminance.
                frame[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        return frame;
    }

    /** Lets the app run until the check holds (2 min at most). */
    private Activity await(Callable<Boolean> check) throws Exception {
        return driver.await(120_000, check);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, the latest one is no longer showing, or it has no
        // standard message view, so polling checks can compare without a null check.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static List<UserAccount> accounts() throws Exception {
        List<UserAccount> accounts = OMAApplication.getInstance().getAccountDatabase().getAllAccounts();
        // A null list from the database becomes an empty one, so isEmpty and size checks still
        // work.
        return accounts == null ? new ArrayList<>() : accounts;
    }

    private static String key(String name, String serviceName) throws Exception {
        // Returns the stored key of the first account matching both name and issuer, or null when
        // none does.
        for (UserAccount account : accounts()) {
            if (account.getName().equals(name) && account.getServiceName().equals(serviceName)) {
                return account.getKey();
            }
        }
        return null;
    }

    private JSONObject admin(String method, String path, String body) throws Exception {
        // Parses as JSON the text that AppDriver.admin returns for the call.
        return new JSONObject(AppDriver.admin(server, method, path, body));
    }

    /** RFC 6238: HMAC-SHA1, 30 s steps, 6 digits. */
    /** The screen shows the texts and the code of this step, or of the one that ended since it was drawn. */
    private static boolean showsCode(Activity screen, byte[] key, String... texts) throws Exception {
        List<String> shown = AppDriver.visibleTexts(screen);
        long now = System.currentTimeMillis();
        // The previous step's code counts too, since the step may roll over between drawing and
        // checking: drawn at 59 900 ms (step 1) and checked at 60 100 ms, now gives step 2 while
        // now - 30000 gives step 1.
        return shown.containsAll(Arrays.asList(texts))
                && (shown.contains(totp(key, now)) || shown.contains(totp(key, now - 30000)));
    }

    private static String totp(byte[] key, long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "RAW"));
        // The counter is millis / 30000 as an 8-byte big-endian long, e.g. 90 000 ms is step 3.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
        // The low 4 bits of the last hash byte pick the offset of the 4 bytes to read, 0 to 15.
        int offset = hash[hash.length - 1] & 0xf;
        // Dropping the sign bit and taking mod 1 000 000 gives the code, zero-padded to six
        // digits, e.g. 42 becomes 000042.
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
    }
}
