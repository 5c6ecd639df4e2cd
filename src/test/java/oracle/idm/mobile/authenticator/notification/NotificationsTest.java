/*
 * End-to-end Robolectric tests of the authenticator's login-request notifications, run against an
 * in-process identity server started before each test and stopped after it. Tests enroll an
 * account by opening the enrollment link the server returns, then create login requests through
 * the server's admin endpoints. deliver fetches the messages the server queued for the device's
 * push token and hands them to the app as push bundles; pulls come from tapping the badge or
 * refreshing the OTP fragment. The helpers share the fields server, driver, deviceId and token, so
 * enroll, addAccount or enrollOam must set them before login, deliver or device are used. The
 * remaining tests call the IDCS and OAM payload handlers and the notification store directly.
 */
package oracle.idm.mobile.authenticator.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import idserver.IdentityServer;
import notification.db.NotificationStore;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.policy.PolicyParser;
import oracle.idm.mobile.authenticator.ui.NotificationDetailsActivity;
import oracle.idm.mobile.authenticator.ui.NotificationHistoryActivity;
import oracle.idm.mobile.authenticator.ui.OAMOnlineConfigActivity;
import oracle.idm.mobile.authenticator.ui.OMAActivity;
import oracle.idm.mobile.authenticator.ui.NotificationTabFragment;
import oracle.idm.mobile.authenticator.ui.OTPFragment;
import oracle.idm.mobile.authenticator.ui.PinInputActivity;
import oracle.idm.mobile.authenticator.ui.PinSetupActivity;
import oracle.idm.mobile.authenticator.ui.RetryPushChannelValidationActivity;
import oracle.idm.mobile.authenticator.ui.RetryPushEnrollmentActivity;

/** Push and pulled login requests against the identity server and push stand-ins, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Started by start and stopped by stop; every admin call goes to it.
     */
    private IdentityServer server;
    private AppDriver driver;
    /**
     * Device id the server returned for the IDCS enrollment; login, device and account look things
     * up by it.
     */
    private String deviceId;
    /**
     * Push token whose outbox deliver reads. The token refresh and retry tests reset it, and
     * enrollOam sets it to the OAM registration token.
     */
    private String token;

    @Before
    public void start() throws Exception {
        server = IdentityServer.start(0, 0);
        driver = new AppDriver();
        PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("eula_status", "ACCEPTED").commit();
        // Granted before any step so that no flow waits on a permission request.
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginRequestArrivesAsPush() throws Exception {
        enroll();
        String txnId = login("{\"resourceName\":\"Payroll\"}");
        deliver();
        // await returns the activity in front once the condition holds; here it is the home screen
        // whose badge is checked below.
        Activity home = await(() -> store().countPending() == 1);
        OMANotification stored = store().getByPayloadReqId(txnId);
        assertEquals(OMAConstants.NotificationStatus.PENDING, stored.getStatus());
        // The shadow manager finds the posted notification by the id the store recorded for this
        // request.
        Notification shown = shadowOf(notificationManager()).getNotification(stored.getNotificationId());
        assertEquals("login", shown.getChannelId());
        assertTrue(notificationManager().getNotificationChannel("login") != null);
        assertEquals("Login request", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text combines the enrolled user alice with the resourceName sent in the request.
        assertEquals("Allow alice to sign in to Payroll?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Allow", shown.actions[0].title.toString());
        assertEquals("Deny", shown.actions[1].title.toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.badge_text_view)).getText().toString());
    }

    @Test
    public void detailsShowTheRequestAndAllowAnswersIt() throws Exception {
        enroll();
        String txnId = login("{\"resourceName\":\"Payroll\",\"location\":\"Austin\",\"browser\":\"Firefox\"}");
        deliver();
        await(() -> store().countPending() == 1);
        // open passes the content intent through a parcel, as the system would, and it must land
        // on the details screen.
        Activity details = open(shown(txnId).contentIntent);
        assertEquals(NotificationDetailsActivity.class, details.getClass());
        // Expected texts include the request's source address, its location and browser fields,
        // and the received time formatted by MFAUtility.
        assertTrue(AppDriver.visibleTexts(details).containsAll(Arrays.asList("Allow alice to sign in to Payroll?", "127.0.0.1",
                "Austin", "Firefox", MFAUtility.formatDateTime(store().getByPayloadReqId(txnId).getReceivedTime()))));
        details.findViewById(R.id.allowButton).performClick();
        // Allowing is asynchronous; the details screen shows the allowed string once the answer
        // has gone through.
        await(() -> AppDriver.visibleTexts(details).contains(details.getString(R.string.login_allowed)));
        assertEquals(OMAConstants.NotificationStatus.ACCEPTED, status(txnId));
        assertEquals("ALLOWED", request(txnId).get("result").getAsString());
    }

    @Test
    public void denyAsksForAReasonNumberMatchingNeedsTheRightNumberExpiredCannotBeAnswered() throws Exception {
        enroll();
        String denied = login("{}");
        deliver();
        await(() -> store().countPending() == 1);
        // actions[1] is Deny; opening it shows a dialog listing the deny reasons.
        open(shown(denied).actions[1].actionIntent);
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(driver.app.getResources().getStringArray(R.array.deny_reasons)[0], reasons.getAdapter().getItem(0));
        // Picking the first reason sends the deny; the server keeps that reason's message key as
        // answer.msg.
        reasons.performItemClick(null, 0, 0);
        await(() -> status(denied) == OMAConstants.NotificationStatus.REJECTED);
        assertEquals("DENIED", request(denied).get("result").getAsString());
        assertEquals("idcs.oma.denyReason.fraudulentRequest", request(denied).getAsJsonObject("answer").get("msg").getAsString());

        // Number-matching requests go straight to the admin endpoint so the returned number can be
        // read. The first is answered with a wrong number, the second with the right one.
        JsonObject wrong = admin("POST", "admin/loginRequests", "{\"numberMatching\":true,\"deviceId\":\"" + deviceId + "\"}");
        JsonObject right = admin("POST", "admin/loginRequests", "{\"numberMatching\":true,\"deviceId\":\"" + deviceId + "\"}");
        // With expiryTime 1, this request is expected to have expired by the time Allow is pressed
        // below.
        String expired = login("{\"expiryTime\":1}");
        deliver();
        // Prefixing a 9 makes the entered number differ from the server's number.
        allowWithNumber(wrong.get("txnId").getAsString(), "9" + wrong.get("number").getAsString());
        assertEquals("DENIED_NUMBER_MISMATCH", request(wrong.get("txnId").getAsString()).get("result").getAsString());
        allowWithNumber(right.get("txnId").getAsString(), right.get("number").getAsString());
        assertEquals("ALLOWED", request(right.get("txnId").getAsString()).get("result").getAsString());
        Activity details = open(shown(expired).contentIntent);
        details.findViewById(R.id.allowButton).performClick();
        await(() -> AppDriver.visibleTexts(details).contains(details.getString(R.string.expired)));
        assertEquals(OMAConstants.NotificationStatus.EXPIRED, status(expired));
        // The app refuses an expired request itself, so no answer reaches the server.
        assertTrue(!request(expired).has("answer"));
    }

    /**
     * Opens the request's details, presses Allow, types number into the number dialog and waits
     * until the stored status leaves PENDING, whatever the outcome.
     */
    private void allowWithNumber(String txnId, String number) throws Exception {
        Activity details = open(shown(txnId).contentIntent);
        details.findViewById(R.id.allowButton).performClick();
        Dialog numberDialog = ShadowDialog.getLatestDialog();
        ((EditText) numberDialog.findViewById(R.id.pinEditText)).setText(number);
        numberDialog.findViewById(R.id.submitButton).performClick();
        await(() -> status(txnId) != OMAConstants.NotificationStatus.PENDING);
    }

    @Test
    public void pullFetchesMissedRequestsUntilTheServerTurnsItOff() throws Exception {
        OMAActivity home = enroll();
        String missed = login("{\"resourceName\":\"Payroll\"}");
        ((View) home.findViewById(R.id.badge_text_view).getParent()).performClick();
        await(() -> driver.current() instanceof NotificationDetailsActivity);
        assertTrue(AppDriver.visibleTexts(driver.current()).contains("Allow alice to sign in to Payroll?"));
        // PULL marks a request the app fetched instead of receiving it by push.
        assertEquals("PULL", store().getByPayloadReqId(missed).getContextId());
        String next = login("{}");
        // A refresh pulls again and stores the new request as pending.
        otpFragment(home).onRefresh();
        await(() -> status(next) == OMAConstants.NotificationStatus.PENDING);

        JsonObject policy = admin("GET", "admin/policy", null);
        // Turning pullEnabled off in the server policy; the next refresh has to bring that policy
        // into the account's stored policy JSON.
        policy.getAsJsonObject("notificationSettings").addProperty("pullEnabled", false);
        admin("PUT", "admin/policy", policy.toString());
        otpFragment(home).onRefresh();
        await(() -> !new PolicyParser(account().getPolicyJson()).parse().getNotificationSettings().pullEnabled);
    }

    @Test
    public void pulledAndPushedCopiesOfOneRequestMerge() throws Exception {
        OMAActivity home = enroll();
        String pulledFirst = login("{}");
        otpFragment(home).onRefresh();
        await(() -> driver.current() instanceof NotificationDetailsActivity); // the pulled request shows
        deliver();
        // The context id records arrival order: pulled then pushed gives PUSH+PULL, and the
        // reverse below gives PULL+PUSH.
        await(() -> "PUSH+PULL".equals(store().getByPayloadReqId(pulledFirst).getContextId()));
        String pushedFirst = login("{}");
        deliver();
        await(() -> status(pushedFirst) == OMAConstants.NotificationStatus.PENDING);
        otpFragment(home).onRefresh();
        await(() -> "PULL+PUSH".equals(store().getByPayloadReqId(pushedFirst).getContextId()));
        // Each request keeps one stored row after merging, so there are two pending, not four.
        assertEquals(2, store().countPending());
        Activity details = open(shown(pulledFirst).contentIntent);
        details.findViewById(R.id.allowButton).performClick();
        await(() -> status(pulledFirst) == OMAConstants.NotificationStatus.ACCEPTED);
        // The answer tells the server the merged notification type.
        assertEquals("PUSH+PULL", request(pulledFirst).getAsJsonObject("answer").get("notificationType").getAsString());
    }

    @Test
    public void historyListsRequestsByStatusAndClearsAfterConfirming() throws Exception {
        OMAActivity home = enroll();
        String allowed = login("{}");
        // The second request stays pending so that both history tabs have a row.
        login("{}");
        deliver();
        await(() -> store().countPending() == 2);
        Activity details = open(shown(allowed).contentIntent);
        details.findViewById(R.id.allowButton).performClick();
        await(() -> status(allowed) == OMAConstants.NotificationStatus.ACCEPTED);
        ((View) home.findViewById(R.id.badge_text_view).getParent()).performClick();
        // With stored requests present, the badge tap opens the history screen.
        Activity history = await(() -> driver.current() instanceof NotificationHistoryActivity);
        List<Fragment> tabs = ((NotificationHistoryActivity) history).getSupportFragmentManager().getFragments();
        // Tab 0 holds the pending request and tab 1 the approved one; each tab is cleared through
        // its clear button and the confirmation dialog.
        for (int tab = 0; tab < 2; tab++) {
            View view = tabs.get(tab).getView();
            ListView list = view.findViewById(R.id.notification_list_view);
            await(() -> list.getCount() == 1);
            // text2 of the first row ends with the status string for that tab.
            TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
            assertTrue(row.getText().toString().endsWith(history.getString(tab == 0 ? R.string.pending : R.string.approved)));
            view.findViewById(R.id.notifications_clear_btn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.notfications_clear_clear_btn).performClick();
            await(() -> view.findViewById(R.id.notification_list_empty_view).getVisibility() == View.VISIBLE);
        }
        // Clearing both tabs removes every stored notification, including the allowed one.
        assertEquals(0, store().countPending());
        assertEquals(null, store().getByPayloadReqId(allowed));
    }

    @Test
    public void tokenRefreshRegistersAgainAndSendsTheNewToken() throws Exception {
        enroll();
        String oldToken = token;
        List<Intent> completed = new ArrayList<>();
        // Collects registrationComplete broadcasts so the token they carry can be compared with
        // the server's.
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("registrationComplete"));
        // Deleting the instance id makes the push library issue a new token, which the app has to
        // register with the server again.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        await(() -> !oldToken.equals(device().get("pushToken").getAsString()));
        String senderId = account().getSenderId();
        // The sender-id database and the server must agree on the new token.
        assertEquals(OMAApplication.getInstance().getSenderIdDatabase().getRegistrationToken(senderId), device().get("pushToken").getAsString());
        assertEquals(device().get("pushToken").getAsString(), completed.get(0).getStringExtra("tokenId"));
        token = device().get("pushToken").getAsString(); // the channel stays validated: no request comes with the new token
        deliver();
        // An empty outbox for the new token leaves no notifications, and the server still reports
        // the device as enrolled.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertEquals("ENROLLED", device().get("pushStatus").getAsString());
    }

    @Test
    public void unreachableServerOffersRetryThenSucceeds() throws Exception {
        addAccount();
        // With the server paused, push enrollment fails with a network error and the retry screen
        // comes up.
        server.pause();
        await(() -> driver.current() instanceof RetryPushEnrollmentActivity);
        assertEquals(driver.app.getString(R.string.network_error_description), dialogMessage());
        server.resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> device().has("pushToken"));
        token = device().get("pushToken").getAsString();

        // The validation message is fetched before pausing, so handing it in makes the app's
        // validation call fail.
        JsonArray validation = outbox();
        server.pause();
        hand(validation);
        await(() -> driver.current() instanceof RetryPushChannelValidationActivity);
        assertTrue(dialogMessage().contains("Validates the push channel of this device"));
        server.resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> account().getPushEnrollmentStatus() == OMAConstants.EnrollmentStatus.ENROLLED);
        assertEquals("ENROLLED", device().get("pushStatus").getAsString());

        Activity retry = driver.start(new Intent(driver.app, RetryPushChannelValidationActivity.class) // its notification is gone meanwhile
                .putStringArrayListExtra("pushChannelValidationFailedNotificationIds", new ArrayList<>(Arrays.asList("99"))));
        // Id 99 matches no shown notification, so the retry screen finishes at once.
        assertTrue(retry.isFinishing());
    }

    @Test
    public void oamRequestIsDecryptedShownAndAnsweredAlsoAfterUnlocking() throws Exception {
        enrollOam();
        // OAM requests are keyed by requestId rather than txnId.
        String allowed = admin("POST", "admin/oam/loginRequests", "{\"user\":\"bob\",\"resource\":\"Payroll\"}").get("requestId").getAsString();
        deliver();
        await(() -> store().countPending() == 1);
        Notification shown = shown(allowed);
        // The payload arrives encrypted; this text shows it was decrypted for bob.
        assertEquals("Allow bob to sign in to Payroll?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Activity details = open(shown.contentIntent);
        details.findViewById(R.id.allowButton).performClick();
        await(() -> status(allowed) == OMAConstants.NotificationStatus.ACCEPTED);
        assertEquals("allow", admin("GET", "admin/oam/loginRequests/" + allowed, null).get("answer").getAsString());

        // Setting a PIN makes the app start locked after the restart below.
        Activity pinSetup = driver.start(new Intent(driver.app, PinSetupActivity.class));
        ((EditText) pinSetup.findViewById(R.id.pin)).setText("2468");
        ((EditText) pinSetup.findViewById(R.id.confirm_pin)).setText("2468");
        pinSetup.findViewById(R.id.omautn_submit_btn).performClick();
        driver = new AppDriver(); // the process ends; the next push message starts it again, locked
        String denied = admin("POST", "admin/oam/loginRequests", "{\"user\":\"bob\",\"resource\":\"Mail\"}").get("requestId").getAsString();
        deliver();
        await(() -> store().countPending() == 1);
        // Taken by id 2, the second stored row, because while the app is locked its request id is
        // still null and it cannot be found by request id.
        OMANotification locked = store().getById(2);
        assertEquals(null, locked.getRequestId());
        // Its notification, also posted under id 2, opens the PIN screen instead of the details.
        Activity pinInput = open(shadowOf(notificationManager()).getNotification(2).contentIntent);
        assertEquals(PinInputActivity.class, pinInput.getClass());
        ((EditText) pinInput.findViewById(R.id.pin)).setText("2468");
        pinInput.findViewById(R.id.omautn_submit_btn).performClick();
        details = await(() -> AppDriver.visibleTexts(driver.current()).contains("Allow bob to sign in to Mail?"));
        // Once unlocked, the payload is read and the request id filled in.
        assertEquals(denied, store().getById(2).getRequestId());
        details.findViewById(R.id.denyButton).performClick();
        await(() -> status(denied) == OMAConstants.NotificationStatus.REJECTED);
        assertEquals("deny", admin("GET", "admin/oam/loginRequests/" + denied, null).get("answer").getAsString());
    }

    @Test
    public void idcsPayloadsWithMissingOrWrongFieldsAreDropped() throws Exception {
        enroll();
        IdcsNotificationHandler handler = new IdcsNotificationHandler(driver.app);
        // Fields of a valid LOGIN payload; each case below removes or changes one of them.
        String login = "\"deviceId\":\"" + deviceId + "\",\"requestScenario\":\"LOGIN\",\"txnId\":\"t1\",\"expiryTime\":60000";
        // A message without data gives null.
        assertEquals(null, handler.createNotification(null, new HashMap<>()));
        // An unknown device id, a missing txnId, a missing expiryTime and the PAYMENT scenario
        // each make the handler return null.
        assertEquals(null, idcs(handler, "{" + login.replace(deviceId, "unknown") + "}", null));
        assertEquals(null, idcs(handler, "{" + login.replace("\"txnId\":\"t1\",", "") + "}", null));
        assertEquals(null, idcs(handler, "{" + login.replace(",\"expiryTime\":60000", "") + "}", null));
        assertEquals(null, idcs(handler, "{" + login.replace("LOGIN", "PAYMENT") + "}", null));

        // Fields may also be nested under data; a PULL notification type becomes the context id.
        OMANotification pulled = idcs(handler, "{\"data\":{" + login + ",\"additionalAttributes\":{\"userName\":\"alice\","
                + "\"isNumberMatchingEnabled\":\"TRUE\"}}}", "PULL");
        assertEquals("PULL", pulled.getContextId());
        assertEquals("t1", pulled.getRequestId());
        // With no body in the payload, the login body template is filled with userName.
        assertEquals(driver.app.getString(R.string.body_template_approval_user_login, "alice"), pulled.getBody());
        // isNumberMatchingEnabled given as the string TRUE is not taken as enabled.
        assertFalse(pulled.getNumberMatchingEnabled());
        OMANotification transaction = idcs(handler, "{" + login.replace("LOGIN", "TRANSACTION") + ",\"body\":\"Pay 5\","
                + "\"additionalAttributes\":{\"amount\":\"5\"}}", null);
        // A null notification type gives context PUSH.
        assertEquals("PUSH", transaction.getContextId());
        assertEquals("Pay 5", transaction.getBody());
        assertEquals("5", transaction.getAdditionalAttributes().getString("amount"));
    }

    /**
     * Builds the message map the handler reads: the JSON under data and the notification type,
     * which may be null.
     */
    private static OMANotification idcs(IdcsNotificationHandler handler, String data, String type) {
        Map<String, String> message = new HashMap<>();
        message.put("data", data);
        message.put("notificationType", type);
        return handler.createNotification(null, message);
    }

    @Test
    public void oamPayloadsAreReadFieldByFieldAndDroppedWhenNoAccountDecrypts() throws Exception {
        enrollOam();
        // The device record holds the encKey and iv that oam encrypts with.
        JsonObject device = admin("GET", "admin/oam/users/bob", null).getAsJsonObject("device");
        OamNotificationHandler handler = new OamNotificationHandler(driver.app);
        long now = System.currentTimeMillis();
        // The payload is comma-separated key:value pairs. The IPv6 value fe80::1 comes back whole,
        // so only the first colon of a pair splits it.
        OMANotification full = oam(handler, device, "u:bob,rId:r1,pR:Payroll,iP:fe80::1", String.valueOf(now + 60000));
        assertEquals("Allow bob to sign in to Payroll?", full.getBody());
        assertEquals("fe80::1", full.getIpAddress());
        assertEquals("bob", full.getAccountName());
        assertTrue(full.getReceivedTime() <= System.currentTimeMillis() - 300);
        // A part without a colon is skipped. With no aD, the received time is the time of
        // handling, so it is no earlier than now.
        OMANotification partial = oam(handler, device, "u:bob,rId:r2,odd,iP:127.0.0.1", null);
        assertEquals("r2", partial.getRequestId());
        assertEquals("127.0.0.1", partial.getIpAddress());
        assertEquals(null, partial.getResource());
        assertTrue(partial.getReceivedTime() >= now);
        Map<String, String> undecryptable = new HashMap<>();
        // Five bytes are not a whole AES block, so no account can decrypt them and the handler
        // returns null.
        undecryptable.put("eP", Base64.getEncoder().encodeToString(new byte[5]));
        assertEquals(null, handler.createNotification(null, undecryptable));
    }

    /**
     * Encrypts payload with AES/CBC/PKCS5Padding under the device's MIME-Base64 encKey and iv. It
     * puts the result under eP and the send time under aD.
     */
    private static OMANotification oam(OamNotificationHandler handler, JsonObject device, String payload, String sent) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(device.get("encKey").getAsString()), "AES"),
                new IvParameterSpec(Base64.getMimeDecoder().decode(device.get("iv").getAsString())));
        Map<String, String> message = new HashMap<>();
        message.put("eP", Base64.getEncoder().encodeToString(cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8))));
        message.put("aD", sent);
        return handler.createNotification(null, message);
    }

    @Test
    public void storeKeepsPendingAndHistoryApart() {
        NotificationStore store = store();
        int login = store.insert(notification("r1", OMANotification.TransactionType.LOGIN));
        store.insert(notification("r2", OMANotification.TransactionType.ENROLLMENT));
        int other = store.insert(notification("r3", OMANotification.TransactionType.TRANSACTION));
        // Inserting a request id that is already stored returns -1 and adds nothing.
        assertEquals(-1, store.insert(notification("r1", OMANotification.TransactionType.LOGIN)));
        // Only two of the three stored rows count as pending; the pending tab below leaves out the
        // ENROLLMENT row.
        assertEquals(2, store.countPending());
        store.updateStatus(login, OMAConstants.NotificationStatus.ACCEPTED);
        assertEquals(OMAConstants.NotificationStatus.ACCEPTED, store.getById(login).getStatus());
        assertEquals(Arrays.asList("r3"), requestIds(store, NotificationTabFragment.TabType.PENDING));
        assertEquals(Arrays.asList("r1"), requestIds(store, NotificationTabFragment.TabType.HISTORY));
        // Removes the pending TRANSACTION row but keeps the ENROLLMENT one.
        store.deleteNonEnrollmentPending();
        assertEquals(null, store.getById(other));
        assertEquals("r2", store.getByPayloadReqId("r2").getRequestId());
        // Empties the history and still keeps the enrollment row.
        store.deleteNonPending();
        assertEquals(Arrays.asList(), requestIds(store, NotificationTabFragment.TabType.HISTORY));
        assertEquals("r2", store.getByPayloadReqId("r2").getRequestId());
    }

    private static OMANotification notification(String requestId, OMANotification.TransactionType type) {
        OMANotification notification = new OMANotification(OMANotification.ServerType.IDCS);
        notification.setRequestId(requestId);
        notification.setTransactionType(type);
        return notification;
    }

    /**
     * Reads the request id column of the rows the given tab would show, in cursor order;
     * try-with-resources closes the cursor.
     */
    private static List<String> requestIds(NotificationStore store, NotificationTabFragment.TabType tab) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = store.queryTab(new String[]{NotificationStore.PAYLOAD_REQ_ID}, null, tab)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * Enrolls bob through the OAM link and sign-in screen, then uses the device's registration
     * token as the push token for deliver.
     */
    private void enrollOam() throws Exception {
        JsonObject enrollment = admin("POST", "admin/oam/enrollments", "{\"user\":\"bob\",\"password\":\"secret1\",\"serviceType\":\"Notification\"}");
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(enrollment.get("uri").getAsString())).setClass(driver.app, OMAActivity.class));
        Activity signIn = await(() -> driver.current() instanceof OAMOnlineConfigActivity);
        ((EditText) signIn.findViewById(R.id.username)).setText("bob");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        signIn.findViewById(R.id.authenticate).performClick();
        await(() -> OMAApplication.getInstance().getAccountDatabase().getOAMNotificationAccounts().size() == 1);
        token = admin("GET", "admin/oam/users/bob", null).getAsJsonObject("device").get("omaRegistrationToken").getAsString();
    }

    // --- the run: the app, the identity server stand-in and the push service's part ---

    /** Enrolls an IDCS account with push through the app's link path; its push channel is validated. */
    private OMAActivity enroll() throws Exception {
        // deliver hands over the channel validation message; the account counts as enrolled only
        // after that.
        addAccount();
        await(() -> device().has("pushToken"));
        token = device().get("pushToken").getAsString();
        deliver();
        return (OMAActivity) await(() -> account().getPushEnrollmentStatus() == OMAConstants.EnrollmentStatus.ENROLLED);
    }

    private void addAccount() throws Exception {
        // TOTP+PUSH enrollment for alice; the reply holds the device id and the link the app
        // opens.
        JsonObject enrollment = admin("POST", "admin/enrollments", "{\"user\":\"alice\",\"serviceType\":\"TOTP+PUSH\"}");
        deviceId = enrollment.get("deviceId").getAsString();
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(enrollment.get("uri").getAsString())).setClass(driver.app, OMAActivity.class));
        // Returns once the account database holds an account for the device id; push registration
        // goes on after this.
        await(() -> account() != null);
    }

    /**
     * Adds the device id to the given request fields and returns the server's txnId.
     */
    private String login(String request) throws Exception {
        JsonObject input = JsonParser.parseString(request).getAsJsonObject();
        input.addProperty("deviceId", deviceId);
        return admin("POST", "admin/loginRequests", input.toString()).get("txnId").getAsString();
    }

    /** Hands the messages the stand-in sent to the device's push token to the app's service. */
    private void deliver() throws Exception {
        hand(outbox());
    }

    private JsonArray outbox() throws Exception {
        return admin("GET", "admin/outbox/" + token, null).getAsJsonArray("messages");
    }

    /**
     * Each message's fields become string extras of a Bundle, passed to driver.push one message at
     * a time.
     */
    private void hand(JsonArray messages) {
        for (JsonElement message : messages) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, JsonElement> entry : message.getAsJsonObject().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue().getAsString());
            }
            driver.push(bundle);
        }
    }

    /**
     * Waits up to 30 seconds for check and returns the activity driver.await yields.
     */
    private Activity await(Callable<Boolean> check) throws Exception {
        return driver.await(30_000, check);
    }

    /** Opens a pending intent as the system does: the intent reaches the app in a parcel. */
    private Activity open(PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        // The test fails early if the intent carries file descriptors, since such an intent would
        // fail in writeToParcel below.
        assertFalse(intent.hasFileDescriptors());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader lets the received extras unparcel the app's own types such as
        // OMANotification.
        received.setExtrasClassLoader(OMANotification.class.getClassLoader());
        return driver.start(received);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Throws a NullPointerException if no stored row has txnId.
     */
    private Notification shown(String txnId) {
        return shadowOf(notificationManager()).getNotification(store().getByPayloadReqId(txnId).getNotificationId());
    }

    /**
     * Returns null while no stored row has txnId, so awaits can poll before the row exists.
     */
    private static OMAConstants.NotificationStatus status(String txnId) {
        OMANotification notification = store().getByPayloadReqId(txnId);
        return notification == null ? null : notification.getStatus();
    }

    private JsonObject request(String txnId) throws Exception {
        return admin("GET", "admin/loginRequests/" + txnId, null);
    }

    /**
     * Returns null when no OTPFragment is attached.
     */
    private static OTPFragment otpFragment(OMAActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OTPFragment) {
                return (OTPFragment) fragment;
            }
        }
        return null;
    }

    private JsonObject device() throws Exception {
        return admin("GET", "admin/devices/" + deviceId, null);
    }

    private MFAAccount account() {
        return OMAApplication.getInstance().getAccountDatabase().getAccountByDeviceId(deviceId);
    }

    private static NotificationStore store() {
        return OMAApplication.getInstance().getNotificationStore();
    }

    private NotificationManager notificationManager() {
        return driver.app.getSystemService(NotificationManager.class);
    }

    /**
     * Sends the call through AppDriver.admin and parses the reply as a JSON object; a reply that
     * is not an object throws.
     */
    private JsonObject admin(String method, String path, String body) throws Exception {
        return JsonParser.parseString(AppDriver.admin(server, method, path, body)).getAsJsonObject();
    }
}
