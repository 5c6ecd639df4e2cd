/*
 * Drives OAM online enrollment end to end through the app's screens against a locally started
 * IdentityServer, whose admin endpoints create enrollments, show users and their devices, queue
 * login requests and expose pushed messages. Each test instance gets its own server and AppDriver,
 * with the EULA already accepted and phone-state and camera permissions granted, so links open
 * straight on OMAActivity. open, signIn and await carry control: they start the link, tap Sign in,
 * then loop running started services and the main looper until a condition holds or 20 seconds
 * pass. The enroll overload taking an activity skips the UI and returns the first error code or
 * HTTP status the OAuth flow reports.
 */
package oracle.idm.mobile.authenticator.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import idserver.IdentityServer;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.ui.OAMOnlineConfigActivity;
import oracle.idm.mobile.authenticator.ui.OMAActivity;
import oracle.idm.mobile.authenticator.ui.QRCaptureActivity;
import oracle.idm.mobile.connection.ConnectionHandler;

/**
 * OAM online configuration from the app's start: OAM links opened on OMAActivity, against the
 * identity server stand-in's OAM side; then ConfigurationValidator's routing and the OAuth flow's
 * error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class OamOnlineConfigTest {
    /**
     * One server per test instance, stopped in stopServer after each test.
     */
    private final IdentityServer server = IdentityServer.start(0, 0);
    private final AppDriver driver = new AppDriver();

    public OamOnlineConfigTest() throws Exception {
        // Marks the EULA accepted in the default preferences so launches skip EulaActivity; commit
        // writes before any screen starts.
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("eula_status", "ACCEPTED").commit();
        // Granted up front so the flows below meet no runtime permission request.
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void offlineLinkAsksForTheMissingAccountName() throws Exception {
        // This OAM link carries a secret but no LoginURL and no account name, so the app asks for
        // a name before storing anything.
        open("oraclemobileauthenticator://acme?ServiceName::=Acme&secret::=JBSWY3DPEHPK3PXP");
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        assertTrue(nameDialog.isShowing());
        // No account exists until the dialog is confirmed.
        assertNull(accounts());
        ((EditText) nameDialog.findViewById(R.id.view_dadd_txt_devicename)).setText("bob");
        nameDialog.findViewById(R.id.view_dadd_btn_ok).performClick();
        // Confirming returns to OMAActivity and stores the account bob with the link's secret.
        assertEquals(OMAActivity.class, driver.settle().getClass());
        assertEquals("JBSWY3DPEHPK3PXP", account("bob").getKey());
    }

    @Test
    public void oauthSignInGetsTheSharedSecret() throws Exception {
        // The enrollment JSON holds the link, its parameters and the secret the app should end up
        // with; with no auth named, this is the OAuth sign-in.
        JSONObject enrollment = enroll("{\"user\":\"alice\",\"password\":\"pw1\"}");
        Activity form = open(enrollment.getString("uri"));
        // The form is prefilled with the user the link names.
        assertEquals("alice", ((TextView) form.findViewById(R.id.username)).getText().toString());
        // A blank user and then an empty password are refused in a dialog; a wrong password is
        // reported inline on the form and stores nothing.
        signIn(form, " ", "pw1");
        assertTrue(dialogTexts().contains(form.getString(R.string.username_empty_error)));
        signIn(form, "alice", "");
        assertTrue(dialogTexts().contains(form.getString(R.string.password_error)));
        signIn(form, "alice", "wrong");
        assertEquals(form.getString(R.string.invalid_credentials), ((TextView) form.findViewById(R.id.error_text)).getText().toString());
        assertNull(accounts());
        // With the right password the form closes back to OMAActivity and the account holds the
        // server's secret.
        assertEquals(OMAActivity.class, signIn(form, "alice", "pw1").getClass());
        assertEquals(enrollment.getString("secret"), account("alice").getKey());
    }

    @Test
    public void basicSignInGetsTheSharedSecret() throws Exception {
        JSONObject enrollment = enroll("{\"user\":\"bob\",\"password\":\"pw2\",\"auth\":\"HTTPBasicAuth\"}");
        Activity form = open(enrollment.getString("uri"));
        // The same checks over HTTP Basic: a wrong password is reported inline, the right one
        // stores the secret.
        signIn(form, "bob", "wrong");
        assertEquals(form.getString(R.string.invalid_credentials), ((TextView) form.findViewById(R.id.error_text)).getText().toString());
        assertNull(accounts());
        assertEquals(OMAActivity.class, signIn(form, "bob", "pw2").getClass());
        assertEquals(enrollment.getString("secret"), account("bob").getKey());
    }

    @Test
    public void notificationAndBothRegisterForPush() throws Exception {
        // A Notification enrollment registers a device with the server instead of storing a
        // secret.
        JSONObject enrollment = enroll("{\"user\":\"carol\",\"password\":\"pw3\",\"serviceType\":\"Notification\"}");
        JSONObject link = enrollment.getJSONObject("parameters");
        assertEquals(OMAActivity.class, signIn(open(enrollment.getString("uri")), "carol", "pw3").getClass());
        JSONObject device = admin("admin/oam/users/carol", null).getJSONObject("device");
        // The token the FCM instance hands out for the link's SenderId must be the one the server
        // recorded for the device.
        String pushToken = FirebaseInstanceId.getInstance().getToken(link.getString("SenderId"), "FCM");
        assertEquals(pushToken, device.getString("omaRegistrationToken"));
        // Registration also sent encKey and iv, each checked to decode to 16 bytes.
        assertEquals(16, Base64.decode(device.getString("encKey"), Base64.DEFAULT).length);
        assertEquals(16, Base64.decode(device.getString("iv"), Base64.DEFAULT).length);
        // A notification-only account holds no OTP key.
        assertNull(account("carol").getKey());

        // the stand-in's login request reaches the app as a push message and is allowed from its notification
        String requestId = admin("admin/oam/loginRequests", "{\"user\":\"carol\",\"resource\":\"payroll\"}").getString("requestId");
        // The first message the server queued for this device's token.
        JSONObject message = admin("admin/outbox/" + pushToken, null).getJSONArray("messages").getJSONObject(0);
        // Rebuilt as the data bundle of an incoming push: from is the SenderId and each JSON key
        // of the message becomes a string extra.
        Bundle data = new Bundle();
        data.putString("from", link.getString("SenderId"));
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.putString(key, message.getString(key));
        }
        // Delivered as an incoming push, after which the app has posted a notification whose text
        // names the resource.
        driver.push(data);
        Notification notification = shadowOf((NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("payroll"));
        // Opening the notification's saved intent starts the approval screen; the allow tap
        // answers in the background, hence the wait until the request has an answer.
        driver.start(shadowOf(notification.contentIntent).getSavedIntent()).findViewById(R.id.allowButton).performClick();
        await(() -> admin("admin/oam/loginRequests/" + requestId, null).has("answer"));
        assertEquals("ALLOWED", admin("admin/oam/loginRequests/" + requestId, null).getString("result"));

        // BOTH also gets the shared secret
        JSONObject both = enroll("{\"user\":\"dan\",\"password\":\"pw4\",\"serviceType\":\"Both\"}");
        // Both registers a device and stores the secret from a single sign-in.
        signIn(open(both.getString("uri")), "dan", "pw4");
        assertTrue(admin("admin/oam/users/dan", null).has("device"));
        assertEquals(both.getString("secret"), account("dan").getKey());
    }

    @Test
    public void invalidConfigurationShowsTheConfigurationError() throws Exception {
        // A LoginURL that is not a URL, and an unknown auth type with a valid URL.
        String badUrl = "ServiceType::=SharedSecret&SharedSecretAuthServerType::=HTTPBasicAuth&LoginURL::=secret";
        String badAuth = "ServiceType::=SharedSecret&SharedSecretAuthServerType::=Kerberos&LoginURL::=" + Uri.encode(server.httpUrl());
        for (String query : new String[] {badUrl, badAuth}) {
            // Reset so dialogTexts reads the dialog of this link only.
            ShadowDialog.reset();
            Activity screen = open("oraclemobileauthenticator://acme?ServiceName::=Acme&" + query);
            // A refused configuration falls back to the scan screen rather than the sign-in form.
            assertEquals(QRCaptureActivity.class, screen.getClass());
            assertTrue(dialogTexts().contains(screen.getString(R.string.oamc_error_invalid_configuration)));
        }
    }

    @Test
    public void unsyncedAccountSyncsWithThePassword() throws Exception {
        signIn(open(enroll("{\"user\":\"carol\",\"password\":\"pw3\",\"serviceType\":\"Notification\"}").getString("uri")), "carol", "pw3");
        String oldToken = admin("admin/oam/users/carol", null).getJSONObject("device").getString("omaRegistrationToken");
        FirebaseInstanceId.getInstance().deleteInstanceId(); // the push service renews the device's token
        // Running services lets the app handle the renewed token; the account is then marked not
        // synced with the server.
        runServices();
        assertFalse(account("carol").isSyncedWithServer());

        // A fresh launch settles on the account list; running services again handles anything that
        // launch started.
        driver.launch();
        Activity home = driver.settle();
        runServices();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.otp_list);
        // the list gets no height in fragment_otp_list (the grid panel above takes it all): lay it out by hand
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        // Tapping the unsynced row offers to sync; its positive button leads to an OAM login
        // dialog.
        list.getChildAt(0).performClick();
        assertTrue(dialogTexts().contains(home.getString(R.string.device_not_synced)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the login dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.oam_password)).setText("pw3");
        // Signing in from the dialog registers the device again, so the server ends up with a
        // token other than the old one.
        login.findViewById(R.id.login_button).performClick();
        await(() -> account("carol").isSyncedWithServer());
        String newToken = admin("admin/oam/users/carol", null).getJSONObject("device").getString("omaRegistrationToken");
        assertFalse(newToken.equals(oldToken));
    }

    @Test
    public void untrustedCertificateRejectStopsAcceptContinues() throws Exception {
        // With https set, signing in raises an accept-or-reject dialog about the server's
        // certificate.
        JSONObject enrollment = enroll("{\"user\":\"eve\",\"password\":\"pw5\",\"https\":true}");
        Activity form = open(enrollment.getString("uri"));
        signIn(form, "eve", "pw5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.scrollView).getVisibility());
        assertNull(accounts());
        // Accept lets the same sign-in go on until the form finishes and the secret is stored.
        signIn(form, "eve", "pw5");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(form::isFinishing);
        assertEquals(enrollment.getString("secret"), account("eve").getKey());
    }

    @Test
    public void validatorRoutesBySettingTypeAndAuthType() throws Exception {
        // Encoded so the server URL's colon and slashes stay inside one parameter value.
        String url = "&LoginURL::=" + Uri.encode(server.httpUrl());
        // Each row pairs a link tail with its outcome: online when OAMOnlineConfigActivity starts,
        // error when a dialog shows. Service type matches regardless of case, Notification needs
        // HTTPBasicAuth named but no LoginURL, Both needs both auth types as HTTPBasicAuth and a
        // LoginURL, and Totp is refused.
        String[][] routes = {
                {"ServiceType::=SharedSecret&SharedSecretAuthServerType::=OAuth20" + url, "online"},
                {"ServiceType::=sharedsecret&SharedSecretAuthServerType::=HTTPBasicAuth" + url, "online"},
                {"ServiceType::=SharedSecret" + url, "online"}, // HTTP Basic by default
                {"ServiceType::=Notification&NotificationAuthServerType::=HTTPBasicAuth", "online"},
                {"ServiceType::=Notification&NotificationAuthServerType::=OAuth20", "error"},
                {"ServiceType::=Notification", "error"},
                {"ServiceType::=Both&SharedSecretAuthServerType::=HTTPBasicAuth&NotificationAuthServerType::=HTTPBasicAuth" + url, "online"},
                {"ServiceType::=Both&SharedSecretAuthServerType::=OAuth20&NotificationAuthServerType::=HTTPBasicAuth" + url, "error"},
                {"ServiceType::=Both&SharedSecretAuthServerType::=HTTPBasicAuth" + url, "error"},
                {"ServiceType::=Both&SharedSecretAuthServerType::=HTTPBasicAuth&NotificationAuthServerType::=HTTPBasicAuth", "error"},
                {"ServiceType::=Totp" + url, "error"}};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String[] route : routes) {
            ShadowDialog.reset();
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("oraclemobileauthenticator://acme?ServiceName::=Acme&" + route[0]));
            new ConfigurationValidator((OAMConfiguration) new ConfigurationUriParser(link).parseConfigurationUri(), activity).processConfigMap();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // none would mean the validator neither started a screen nor showed a dialog, which no
            // row expects.
            String routed = next != null && next.getComponent().getClassName().equals(OAMOnlineConfigActivity.class.getName()) ? "online"
                    : ShadowDialog.getLatestDialog() != null ? "error" : "none";
            assertEquals(route[0], route[1], routed);
        }
    }

    @Test
    public void oauthFlowErrorPaths() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Parsed without the UI so its fields can be changed between the calls below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(enroll("{\"user\":\"fay\",\"password\":\"pw6\"}").getString("uri")));
        OAMConfiguration configuration = (OAMConfiguration) new ConfigurationUriParser(link).parseConfigurationUri();
        // refused by the SDK's challenge handler before any call
        assertEquals(OMErrorCode.USERNAME_REQUIRED, enroll(activity, configuration, "", "pw6"));
        assertEquals(OMErrorCode.PASSWORD_REQUIRED, enroll(activity, configuration, "fay", ""));
        // an instance without a callback shows a wrong password in a toast
        new OAMOnlineConfiguration("fay", "wrong", configuration, null).startEnrollment(activity, "fay", "wrong", configuration);
        // Without a callback nothing reports back, so the wait is on the toast itself.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.fail_to_create_new_account), ShadowToast.getTextOfLatestToast());
        // a token without the secret.read scope: the resource URL refuses it by GET, then by POST
        configuration.setScope(Collections.singleton("profile"));
        // The 401 comes back as the result's status, not as an exception.
        assertEquals(401, enroll(activity, configuration, "fay", "pw6"));
        // With a client id the server does not know, the token request fails with
        // SERVER_RETURNED_ERROR.
        configuration.setClientId("other-client");
        assertEquals(OMErrorCode.SERVER_RETURNED_ERROR, enroll(activity, configuration, "fay", "pw6"));
        // The test expects nothing to answer on port 1 of loopback, so the connection itself
        // fails.
        configuration.setServiceEndpoint("http://127.0.0.1:1/oam/oauth2/token");
        assertEquals(OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER, enroll(activity, configuration, "fay", "pw6"));
        // None of the failed attempts stored an account.
        assertNull(accounts());
    }

    /** Runs OAMOnlineConfiguration's OAuth enrollment; the error code or the status it reports. */
    private Object enroll(Activity activity, OAMConfiguration configuration, String user, String password) throws Exception {
        // Only the first report is returned; the callback maps an exception to its OMErrorCode and
        // a result to its HTTP status, so callers compare against either type.
        List<Object> results = new ArrayList<>();
        new OAMOnlineConfiguration(user, password, configuration, (result, e) -> results.add(
                e != null ? ((OMMobileSecurityException) e).getError() : result.getStatusCode())).startEnrollment(activity, user, password, configuration);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private JSONObject enroll(String request) throws Exception {
        return admin("admin/oam/enrollments", request);
    }

    /**
     * GET when body is null, a JSON POST otherwise; the response must be a JSON object or the
     * constructor throws.
     */
    private JSONObject admin(String path, String body) throws Exception {
        ConnectionHandler connection = new ConnectionHandler(driver.app);
        URL url = new URL(server.httpUrl() + path);
        return new JSONObject((body == null ? connection.fetch(url, null)
                : connection.requestWithMode(url, null, body, "application/json", 0)).getResponseString());
    }

    /** Opens the link on OMAActivity, as a tap on it does. */
    private Activity open(String link) {
        // driver.start delivers the intent to the app; settle returns whatever screen it ends on.
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return driver.settle();
    }

    /** Types the credentials, taps Sign in and waits until the form or a dialog shows again, or the screen closes. */
    private Activity signIn(Activity form, String user, String password) throws Exception {
        // Resetting first means any dialog seen after the tap belongs to this sign-in.
        ShadowDialog.reset();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.authenticate).performClick();
        // ProgressDialog is excluded because it shows while the request runs; any other dialog,
        // the form showing again, or the activity finishing ends the wait.
        await(() -> form.isFinishing() || form.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE
                || ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return driver.settle();
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /** Lets the app's threads, main looper and started services run until the condition is met. */
    private void await(Condition condition) throws Exception {
        // Gives up without error after 20 seconds, so the caller's next assertion fails instead.
        for (long end = System.currentTimeMillis() + 20000; !condition.met() && System.currentTimeMillis() < end; ) {
            runServices();
            // The short sleep lets background threads progress between checks.
            Thread.sleep(10);
        }
    }

    /** Runs the services the app started, as the system does, and idles the main looper. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each start it returns, so services started while handling
        // earlier ones are drained in the same loop.
        for (Intent intent; (intent = shadowOf(driver.app).getNextStartedService()) != null; ) {
            // An implicit intent has no component, so the service class is resolved through the
            // package manager.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : driver.app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Class<?> type = Class.forName(name);
            // An IntentService does its work through handleIntent on this thread; any other
            // service gets one onStartCommand with start id 1.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
            }
            // Idling after each service runs what it posted back before the next one starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<UserAccount> accounts() throws Exception {
        // Returns null when no account is stored, which the tests check with assertNull.
        return OMAApplication.getInstance().getAccountDatabase().getAllAccounts();
    }

    private static UserAccount account(String name) throws Exception {
        // Throws if no account exists at all, since the list is then null; returns null when only
        // other names exist.
        for (UserAccount account : accounts()) {
            if (account.getName().equals(name)) {
                return account;
            }
        }
        return null;
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Collects every TextView under the decor view, title and buttons included, so a message
        // is checked as one entry among them.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first over child views; for a view that is not a group the loop stops at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
