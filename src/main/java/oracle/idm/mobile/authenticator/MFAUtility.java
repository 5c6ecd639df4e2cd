/*
 * Collects static helpers for the authenticator's account flows: realm-name parsing, JSON payloads
 * and signed HTTP headers for the service, push-notification registration and syncing, and small
 * formatting and preference utilities. Signing flows from buildRequestHeaders or
 * buildSignedHeaders through buildAuthHeaderValue into signData, using key pairs from
 * KeyStoreManager. Push setup reads a flag from a raw JSON resource into the shared static
 * pushAndPullNotificationEnabled and registers a one-shot listener with PushRegistrationManager.
 * When a token arrives, the listener either syncs unsynced accounts or sends device details. A
 * comma-separated shared-preference entry tracks accounts whose update failed.
 */
package oracle.idm.mobile.authenticator;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notification.push.PushRegistrationManager;
import notification.push.RegistrationListener;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.configuration.AccountConfiguration;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;
import oracle.idm.mobile.authenticator.configuration.MFAConfiguration;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration;
import oracle.idm.mobile.authenticator.configuration.OAMOnlineConfiguration;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.policy.PolicyEnforcementResult;
import oracle.idm.mobile.authenticator.ui.RetryPushEnrollmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class that supports MFAAccount and its activities.
 */
public class MFAUtility {

    private final static String TAG = MFAUtility.class.getSimpleName();
    /**
     * Overwritten by each isPushNotificationEnabled call; it keeps its last value, initially true,
     * when the resource cannot be parsed.
     */
    public static boolean pushAndPullNotificationEnabled = true;

    /**
     * Takes the text after a leading slash. If it contains a colon, the part after the first colon
     * is used, or the part before it when that is empty: "/realm:name" gives "name", "/realm:"
     * gives "realm" and "/a:b:c" gives "b". Null input, input without a leading slash, or only
     * whitespace after it all give null.
     */
    public static String extractName(String realmName) {
        if (realmName != null && realmName.startsWith("/")) {
            String shortName = realmName.substring(1).trim();
            if (shortName.length() == 0) {
                return null;
            }

            // The -1 limit keeps a trailing empty field, so "realm:" splits into two values and
            // the empty second one can be detected.
            String[] values = shortName.split(":", -1);
            if (values.length > 1) {
                if (TextUtils.isEmpty(values[1])) {
                    shortName = values[0];
                } else {
                    shortName = values[1];
                }
            }

            return shortName;
        }
        return null;
    }

    /**
     * Verify if GooglePlay service is available on the device.
     * 
     * @param activity activity from which this method is invoked
     * @return true if Google Play Service is available, false otherwise.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        if (activity != null) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
            // 0 means the services are available
            if (resultCode != 0) {
                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    googleApiAvailability.getErrorDialog(activity, resultCode, 9000).show();
                } else {
                    Log.i(TAG, "This device is not supported as it doesn't support Google Play Services.");
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Wipes all of the app's data through ActivityManager; any exception is printed and swallowed,
     * so the caller gets no signal of failure.
     */
    public static void clearAppData(Context context) {
        // clearing app data
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData(); // note: it has a return value!
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compute the percentage change in value
     * 
     * @param oldValue
     * @param newValue
     * 
     * @return +ve if new value is greater than old value,
     *         -ve if new value lesser than old value.
     *         
     */
    public static int computePercentage(long oldValue, long newValue) {
        // The change is taken relative to the new value and truncated towards zero. Old 50 and new
        // 100 give (50 / 100) * 100 = 50, while old 100 and new 50 give (-50 / 50) * 100 = -100.
        return (int) (((double) (newValue - oldValue) / newValue) * 100);
    }

    /**
     * Creates a json payload with the information required to enroll an Authenticator.
     *
     * @param configuration the configuration for the authenticator
     * @param authCode the authentication code that validates the client to the service
     * @return a string with the JSON data.
     */
    public static String buildAppAuthRequestPayload(MFAConfiguration configuration, String authCode) {
        Log.d(TAG, " createAppAuthRequestPayload");
        String deviceId = configuration.getDeviceId();
        String requestId = configuration.getRequestId();
        // Auth type and scenario are fixed to TOTP enrollment; if a put throws, the fields added
        // so far are still returned.
        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceId", deviceId);
            payload.put("requestId", requestId);
            payload.put("authType", "TOTP");
            payload.put("scenario", "ENROLLMENT");
            payload.put("authCode", authCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * Builds the value "data:<sig>;algo:<algo>;time:<millis>;deviceId:<id>". Here sig is the
     * Base64 signature, with no line wraps, over payload, timestamp and device id concatenated in
     * that order. With payload "{}", time 1000 and device "d1", the signed string is "{}1000d1".
     */
    public static String buildAuthHeaderValue(String deviceId, String algo, String payload, KeyPair keyPair) {
        long timestamp;
        StringBuilder builder = new StringBuilder();

        // If no payload is passed we create a mock empty payload to avoid null pointer exception
        if (payload == null) {
            payload = "";
        }

        // Build the signature header
        builder.append("data:");
        Calendar cal = Calendar.getInstance();
        timestamp = cal.getTimeInMillis();

        // The timestamp is taken once and used both in the signed string and in the time field, so
        // the two always match.
        byte[] sig = signData(payload + timestamp + deviceId, keyPair, algo);
        // If signing fails, the data field is left empty instead of the header being dropped.
        builder.append((sig != null) ? Base64.encodeToString(sig, Base64.NO_WRAP) : "");
        builder.append(";algo:");
        builder.append(algo);
        builder.append(";time:");
        builder.append(timestamp);
        builder.append(";deviceId:");
        builder.append(deviceId);

        Log.d(TAG, "headerValue is " + builder.toString());

        return builder.toString();
    }

    public static String buildAuthHeader(MFAConfiguration configuration, String payload, KeyPair keyPair) {
        return buildAuthHeaderValue(configuration.getDeviceId(), configuration.getRequestSigningAlgorithm(), payload, keyPair);
    }

    /**
     * Used where no MFAConfiguration exists, such as account deletion, which passes the account id
     * as the device id; no Authorization header is added.
     */
    public static Map<String, String> buildSignedHeaders(String idDomain, String sigAlgorithm, String deviceId, String payload, KeyPair keyPair) {
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put(OMAConstants.HttpHeaders.signatureHeader, buildAuthHeaderValue(deviceId, sigAlgorithm, payload, keyPair));
        requestHeaders.put(OMAConstants.HttpHeaders.domainNameHeader, idDomain);
        return requestHeaders;
    }

    /**
     * Creates headers needed to perform any request (either to enroll an account or login an account).
     *
     * @param configuration the configuration object for the authenticator
     * @param payload the json payload to be signed
     * @param keyPair the key pair used to sign the payload
     * @param includeAuthHeader Whether the authorization header should be included or not.
     * @return a map of the headers
     */
    public static Map<String, String> buildRequestHeaders(MFAConfiguration configuration, String payload, KeyPair keyPair, boolean includeAuthHeader) {
        Map<String, String> requestHeaders = new HashMap<>();
        // The Authorization value comes from the configuration only when requested, while the
        // domain header always carries the configuration's issuer.
        if (includeAuthHeader) {
            requestHeaders.put(OMAConstants.HttpHeaders.authorizationHeader, configuration.getAuthorizationHeader());
        }

        requestHeaders.put(OMAConstants.HttpHeaders.signatureHeader, buildAuthHeader(configuration, payload, keyPair));
        requestHeaders.put(OMAConstants.HttpHeaders.domainNameHeader, configuration.getIssuer());
        return requestHeaders;
    }

    /**
     * Builds the data needed to register the authenticator in the cloud.
     * <p/>
     * This data includes:
     * <ul>
     * <li>sender id</li>
     * <li>push token</li>
     * <li>OS version</li>
     * <li>device model</li>
     * <li>locale</li>
     * <li>app versionName</li>
     * <li>requestId</li>
     * <li>compliance status</li>
     * </ul>
     *
     * @param context the application's context
     * @param senderId the push service sender id
     * @param requestId the pairing or enrollment request id
     * @param result the compliance results
     * @return the string with the JSON data to register the client into the cloud.
     */
    public static String buildPushRegistrationPayload(Context context, String senderId, String requestId, PolicyEnforcementResult result) {
        JSONObject payload = new JSONObject();
        try {
            String pushToken = PushRegistrationManager.getInstance().resolveSenderId(senderId);
            String osVersion = Build.VERSION.RELEASE;
            String deviceName = Build.MODEL;
            // Language and country are joined by a hyphen, for example "en-US"; an empty country
            // gives "en-".
            String locale = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
            String appVersion = OMAApplication.getInstance().getAppVersionName();

            payload.put("pushToken", pushToken);
            payload.put("senderId", senderId);
            payload.put("OSVersion", osVersion);
            payload.put("deviceName", deviceName);
            payload.put("locale", locale);
            payload.put("appVersion", appVersion);
            payload.put("requestId", requestId);
            payload.put("compliance", result.getComplianceStatus());
            // A compliant device is reported as ENROLLED and a non-compliant one as BLOCKED,
            // alongside the raw compliance status.
            payload.put("status", result.isCompliant() ?
                    OMAConstants.EnrollmentStatus.ENROLLED : OMAConstants.EnrollmentStatus.BLOCKED);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "payload is " + payload.toString());
        return payload.toString();
    }

    public static String currentTimestamp() {
        Date date = new Date();
        // The pattern yields year-month-day hours:minutes:seconds.millis plus a numeric zone
        // offset such as +0000. A new formatter is built per call, so no SimpleDateFormat instance
        // is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        return dateFormat.format(date);
    }

    public static String getExpiryMessage(Context context, long expiredTime) {
        if (context == null) {
            Log.e(TAG, "Unexpected scenario in getExpiryMessage(): context = null");
            return "";
        }
        // Milliseconds are truncated to whole seconds, so 2500 becomes 2; that count both selects
        // the plural form and fills the message.
        int expiryTimeInSeconds = (int) (expiredTime / 1000);

        // Expires in xx seconds
        return context.getResources().getQuantityString(R.plurals.expiring_after, expiryTimeInSeconds, expiryTimeInSeconds);
    }

    /**
     * Returns the telephony device id only below Android M, or on M through P when
     * READ_PHONE_STATE is granted. It returns the fixed default id from Q on, without the
     * permission, or when the telephony id is empty.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "000000000000000000"; //default deviceId when permission is denied

        // Once the first check holds, the inner SDK check is always true, so this branch reduces
        // to M or later without READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED)) {
            return deviceId;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return deviceId;
        } else{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();

            if(TextUtils.isEmpty(deviceId)) {
                deviceId = "000000000000000000";
            }
            return deviceId;
        }
    }

    public static String buildNotificationResponsePayload(String deviceId, OMAConstants.EnrollmentType authType, OMAConstants.AuthScenario scenario, OMAConstants.NotificationStatus status, String msg, String notificationType, String numberMatchingCode) {
        Log.d(TAG, " getNotificationResponsePayload");

        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceId", deviceId);
            payload.put("authType", authType);
            payload.put("scenario", scenario);
            payload.put("status", status);
            payload.put("msg", msg);
            payload.put("notificationType", notificationType);
            // The number-matching code is added only when non-null, so the key is absent rather
            // than null otherwise.
            if(null != numberMatchingCode) {
                payload.put("numberMatchingCode", numberMatchingCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Puts a space after every character, the last one included, so "123456" becomes "1 2 3 4 5 6
     * "; null or empty input returns an empty string.
     */
    public static String formatOtpDigits(String otp) {
        StringBuilder digitizedOtp = new StringBuilder();

        if (!TextUtils.isEmpty(otp)) {
            for (int i = 0; i < otp.length(); i++) {
                digitizedOtp.append(otp.charAt(i));
                digitizedOtp.append(' ');
            }
        } else {
            Log.e(TAG, "_getOtpInDigits otp is null");
        }
        return digitizedOtp.toString();
    }

    /**
     * Creates a json payload with the information required to enroll an Authenticator.
     *
     * @param accountConfiguration the configuration for the authenticator
     * @param context the application's context
     * @return a string with the JSON data.
     */
    public static String buildPostAuthenticatorsPayload(MFAConfiguration accountConfiguration, Context context) {
        Log.v(TAG, "getPostAuthenticatorsJsonData");
        JSONObject payload = new JSONObject();
        try {
            String packageId = context.getPackageName();
            String deviceId = accountConfiguration.getDeviceId();
            String requestId = accountConfiguration.getRequestId();
            String osVersion = Build.VERSION.RELEASE;
            String deviceName = Build.MODEL;
            String deviceUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String locale = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
            String appVersion = OMAApplication.getInstance().getAppVersionName();
            JSONArray authTypes = new JSONArray();
            authTypes.put("TOTP");
            JSONObject publicKeys = new JSONObject();
            String sigAlgo = accountConfiguration.getRequestSigningAlgorithm();
            int keySize = accountConfiguration.getKeyPairLength();
            // Key aliases are the device id plus "BASE" or "PUSH", the same suffix scheme
            // AccountDeletionTask uses when it loads a key by account id. A new key pair is
            // generated under each alias on every call.
            String keyId = deviceId + "BASE";
            Log.v(TAG, "base key id is : " + keyId);
            String serviceType = accountConfiguration.getServiceType();
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
            KeyPair keyPair = keyStoreManager.generateKeyPair(keyId, sigAlgo, keySize);
            // Only the public half of each pair goes into the payload, Base64-encoded from its
            // encoded form without line wraps.
            String pubKeyString = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            publicKeys.put("BASE", pubKeyString);
            Log.d(TAG, "ServiceType : " + serviceType);
            // The contains check matches service types such as "PUSH" and "TOTPAndPUSH", which
            // then get a second key pair and a PUSH auth type.
            if (serviceType != null && serviceType.contains("PUSH")) {
                String pushKeyId = deviceId + "PUSH";
                Log.v(TAG, "push key id is : " + pushKeyId);
                KeyPair pushKeyPair = keyStoreManager.generateKeyPair(pushKeyId, sigAlgo, keySize);
                authTypes.put("PUSH");
                String pushPublicKey = Base64.encodeToString(pushKeyPair.getPublic().getEncoded(), Base64.NO_WRAP);
                publicKeys.put("PUSH", pushPublicKey);
            }

            payload.put("packageId", packageId);
            payload.put("deviceId", deviceId);
            payload.put("OS", "ANDROID");
            payload.put("requestId", requestId);
            payload.put("OSVersion", osVersion);
            payload.put("deviceName", deviceName);
            payload.put("deviceUUID", deviceUUID);
            payload.put("locale", locale);
            payload.put("deviceType", "Android");
            payload.put("authTypes", authTypes);
            payload.put("publicKeys", publicKeys);
            payload.put("appVersion", appVersion);

        } catch (JSONException | OMMobileSecurityException e) {
            Log.w(TAG, "getPostAuthenticatorsJsonData: ", e);
        }
        Log.d(TAG, "payload is " + payload.toString());
        return payload.toString();
    }

    /**
     * Path segments appended to a service base URL; AccountDeletionTask, for example, adds "/" and
     * an account id after AUTHENTICATORS.
     */
    public enum MFAAPIName {
        AUTHENTICATORS("Authenticators"), APPAUTHREQUESTS("AppAuthRequests"), APP_SETTINGS("Settings/app"), PENDING_NOTIFICATIONS("PendingNotifications");

        String mAPIName;

        MFAAPIName(String name) {
            mAPIName = name;
        }

        public String getAPIName() {
            return mAPIName;
        }
    }

    /**
     * Format Date Time in the default locale's format
     * @param dateInput long value of Date
     * @return format date time
     */
    public static String formatDateTime(long dateInput){
        Date date = new Date(dateInput);
        return SimpleDateFormat.getDateTimeInstance().format(date);
    }

    /**
     * Returns true if there are any failed update accounts which is saved in preferences.
     */
    public static boolean hasFailedUpdate7To8Accounts() {
        // The list counts as present whenever the stored string is non-empty, without parsing its
        // entries.
        String failedAccounts = PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance().getApplicationContext()).getString("update7To8FailedAccounts", "");
        if (failedAccounts.isEmpty())
            return false;
        return true;
    }

    public static boolean isPushNotificationEnabled() {
        // The raw resource is read and parsed on every call. A missing configuration object or
        // flag throws JSONException, which leaves the previous static value in place.
        String jsonResource = readRawResource(OMAApplication.getInstance().getApplicationContext(), R.raw.secrets);
        try {
            JSONObject json = new JSONObject(jsonResource);
            JSONObject configuration = json.getJSONObject("configuration");

            if (configuration != null) {
                MFAUtility.pushAndPullNotificationEnabled = configuration.getBoolean("isEnablePushAndPullNotification");
                System.out.println("isEnablePushAndPullNotification ::" + pushAndPullNotificationEnabled);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return pushAndPullNotificationEnabled;
    }

    /**
     * Copies the resource byte by byte and decodes it with the platform default charset; on
     * IOException the bytes read so far are returned, possibly none.
     */
    public static String readRawResource(Context context, int resource) {
        InputStream inputStream = context.getResources().openRawResource(resource);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return byteArrayOutputStream.toString();
    }

    /**
     * Update the local pref list with the accounts for which update is failed.
     * @param clearAll reset the list if true
     * @param accountName remove this account name from the list
     */
    public static void updateFailedAccountList(boolean clearAll, String accountName) {
        if (clearAll) {
            PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance().getApplicationContext()).edit()
                    .putString("update7To8FailedAccounts", "")
                    .apply();
        } else {
            String accounts = PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance().getApplicationContext()).getString("update7To8FailedAccounts", "");
            if (!accounts.isEmpty()) {
                // Entries are expected to end in a comma, as in "a,b,". Prefixing a comma gives
                // ",a,b,", removing ",a," leaves ",b,", and dropping the first character stores
                // "b,". A name not followed by a comma is not matched and the list stays
                // unchanged.
                if (("," + accounts).contains("," + accountName + ",")) {
                    accounts = ("," + accounts).replace("," + accountName + ",", ",").substring(1);
                    PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance().getApplicationContext()).edit()
                            .putString("update7To8FailedAccounts", accounts)
                            .apply();
                }
            }
        }
    }

    public static void setupPushNotifications(final Activity activity, final AccountConfiguration configuration, final String senderId) {
        if (isPushNotificationEnabled()) {
            // Passes null username, password and OAM configuration; registerPushNotifications
            // reads the resource flag again before registering.
            registerPushNotifications(activity, configuration, senderId, null, null, null);
        } else {
            Log.v(TAG, "setupPushNotifications is set to  :" + isPushNotificationEnabled());
        }
    }

    public static void registerPushNotifications(final Activity activity, final AccountConfiguration configuration, final String senderId, final String username, final String password, final OAMOnlineConfiguration oamConfiguration) {
        if (isPushNotificationEnabled()) {
            Log.v(TAG, "setupPushNotifications");
            if (isPlayServicesAvailable(activity)) {
                final PushRegistrationManager manager = PushRegistrationManager.getInstance();

                // The listener removes itself in both callbacks, so it handles one registration
                // result. It is added before the service starts, so the result has a listener to
                // reach.
                manager.addListener(new RegistrationListener() {

                    @Override
                    public void onRegistrationComplete(String oldSenderId, String registeredToken) {
                        manager.removeListener(this);
                        // A null old sender id clears the token-refresh flag first, which
                        // syncIdcsNotificationAccounts checks before doing anything. Otherwise the
                        // configuration type chooses between resending device details and OAM push
                        // enrollment, and the OAM path needs a non-null oamConfiguration.
                        if (oldSenderId == null) {
                            OMAApplication.getInstance().setRegistrationTokenRefreshRequired(false);
                            syncIdcsNotificationAccounts(activity);
                        } else if (configuration instanceof MFAConfiguration) {
                            new SendDeviceDetailsTask(activity, (MFAConfiguration) configuration, oldSenderId).execute();
                        } else if (configuration instanceof OAMConfiguration) {
                            oamConfiguration.new PushEnrollmentTask(activity, (OAMConfiguration) configuration, username, password).execute();
                        }
                    }

                    @Override
                    public void onRegistrationFailed(String oldSenderId, String error) {
                        manager.removeListener(this);

                        Log.e(TAG, "GCM registration failed");
                        // Launch the GCM registration error screen
                        Intent intent = new Intent(activity, RetryPushEnrollmentActivity.class);
                        // The retry screen gets every argument, credentials included, with GCM as
                        // the error type.
                        intent.putExtra("configuration", configuration);
                        intent.putExtra("senderId", senderId);
                        intent.putExtra("oamConfiguration", oamConfiguration);
                        intent.putExtra("username", username);
                        intent.putExtra("password", password);
                        intent.putExtra("errorType", OMAConstants.RetryErrorType.GCM);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                });

                manager.ensureReceiversRegistered();
                manager.startRegistrationService(senderId);
            }
        } else {
            Log.v(TAG, "setupPushNotifications is set to  :" + isPushNotificationEnabled());
        }
    }

    /**
     * Signs the specified data using the given KeyPair and then returns the resulting signature.
     */
    public static byte[] signData(String data, KeyPair keyPair, String algo) {
        Signature signature = null;
        try {
            signature = Signature.getInstance(algo);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] digitalSignature = null;
        if (keyPair == null) {
            Log.e(TAG, "KeyPair is null");
            return null;
        }
        if (signature != null) {
            try {
                signature.initSign(keyPair.getPrivate());
                signature.update(data.getBytes());
                digitalSignature = signature.sign();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
        }
        return digitalSignature;
    }

    public static void syncIdcsNotificationAccounts(Activity activity) {
        Log.i(TAG, "Inside syncIDCSNotificationAccounts()");

        // Skipped while a token refresh is pending; registerPushNotifications clears the flag
        // before calling here after a first registration.
        if(OMAApplication.getInstance().isRegistrationTokenRefreshRequired()) {
            return;
        }

        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        List<UserAccount> pushAccounts = accountDb.getPushAccounts(true);
        List<UserAccount> accountsToSync = new ArrayList<>();
        // Two passes: the first collects accounts not yet synced with the server, the second
        // starts one SendDeviceDetailsTask per MFA account among them, leaving other account types
        // untouched.
        if (pushAccounts != null && pushAccounts.size() != 0) {
            for (UserAccount value : pushAccounts) {
                Log.v(TAG, "notification account name " + value.getName() );
                if (!value.isSyncedWithServer()) {
                    Log.d(TAG, "Account to be synced: " + value.getName());
                    accountsToSync.add(value);
                }
            }

            for (UserAccount account : accountsToSync) {
                if (account instanceof MFAAccount) {
                    final MFAAccount mfaAccount = (MFAAccount) account;
                    // The task takes a configuration, so one is rebuilt from the stored account
                    // fields, with the enrollment type's name as service type or null when it has
                    // none.
                    MFAConfiguration authenticatorConfiguration = new MFAConfiguration();
                    authenticatorConfiguration.setName(mfaAccount.getName());
                    authenticatorConfiguration.setDeviceId(mfaAccount.getDeviceId());
                    authenticatorConfiguration.setServiceName(mfaAccount.getServiceName());
                    authenticatorConfiguration.setLoginUrl(mfaAccount.getLoginUrl());
                    authenticatorConfiguration.setIssuer(mfaAccount.getIssuer());
                    authenticatorConfiguration.setRequestSigningAlgorithm(mfaAccount.getRequestSigningAlgorithm());
                    authenticatorConfiguration.setServiceType(mfaAccount.getEnrollmentType() != null ? mfaAccount.getEnrollmentType().name() : null);
                    SendDeviceDetailsTask sendDeviceDetailsTask = new SendDeviceDetailsTask(activity, authenticatorConfiguration, account.getSenderId());
                    sendDeviceDetailsTask.execute();
                }
            }
        }
    }
}
