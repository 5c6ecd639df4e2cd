/*
 * Checks how enrollment links are parsed into configurations, how OAM configurations are accepted
 * or refused by ConfigurationValidator, and how signed requests fare against a locally started
 * IdentityServer. Every test reaches ConfigurationUriParser through parse, which wraps the URI in
 * the intent a tapped link would deliver. The signing test relies on state held by
 * KeyStoreManager.getInstance(): the pair stored under the device id plus BASE signs the
 * registration, and it is looked up again by the same alias after a new AppDriver. The server is
 * stopped in finally whatever the asserts do.
 */
package oracle.idm.mobile.authenticator.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import idserver.IdentityServer;
import oracle.idm.mobile.OMMobileSecurityService.AuthServerType;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.ConnectionService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.ui.OAMOnlineConfigActivity;
import oracle.idm.mobile.connection.ConnectionResult;

/**
 * The rules scan and enroll rest on: the enrollment URI forms and their parameter names, the checks
 * of an OAM configuration, and the signed requests the identity server verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentConfigurationTest {

    /**
     * Returns null when the scheme or path is not one the parser accepts, as the last two asserts
     * of the URI test show.
     */
    private static AccountConfiguration parse(String uri) {
        return new ConfigurationUriParser(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).parseConfigurationUri();
    }

    @Test
    public void uriFormsAndParameterNames() {
        // In an otpauth TOTP link the name comes from the label after the colon, not from
        // AccountName, and the issuer doubles as service name; with no other parameters the
        // defaults are BASE32, 6 digits and 30 seconds.
        AccountConfiguration offline = parse("otpauth://totp/Acme:alice?secret=JBFHX9CSUMMI2IFV&issuer=Acme&AccountName=bob");
        assertEquals(Arrays.asList(MFAConfiguration.class, "mfa", "alice", "Acme", "Acme", "JBFHX9CSUMMI2IFV", "BASE32", 6, 30L),
                Arrays.asList(offline.getClass(), offline.getServerType(), offline.getName(), offline.getIssuer(),
                        offline.getServiceName(), offline.getSharedSecret(), offline.getSharedSecretEncoding(),
                        offline.getOtpLength(), offline.getOtpDuration()));

        // The app's own scheme with host TOTP takes plain key=value pairs, percent-decoded, so
        // Example%20Co becomes Example Co and ServiceType TOTP%2BPUSH is stored as TOTPAndPUSH.
        MFAConfiguration online = (MFAConfiguration) parse("oraclemobileauthenticator://TOTP?AccountName=bob&Issuer=tenant1"
                + "&CompanyName=Example%20Co&LoginURL=https%3A%2F%2Flocalhost%2Fmfa%2F&otp=c0de&deviceId=d1&RequestId=r1"
                + "&RSA=SHA512withRSA&KeyPairLength=4096&ServiceType=TOTP%2BPUSH&HashingAlgorithm=SHA256&OTPLength=8"
                + "&TimeStep=60&SSE=BASE64&SharedSecretValue=AAECAw%3D%3D");
        assertEquals(Arrays.asList("bob", "tenant1", "Example Co", "https://localhost/mfa/", "c0de", "d1", "r1", "SHA512withRSA",
                4096, "TOTPAndPUSH", "SHA256", 8, 60L, "BASE64", "AAECAw=="),
                Arrays.asList(online.getName(), online.getIssuer(), online.getServiceName(), online.getLoginUrl(), online.getOtp(),
                        online.getDeviceId(), online.getRequestId(), online.getRequestSigningAlgorithm(), online.getKeyPairLength(),
                        online.getServiceType(), online.getHashingAlgorithm(), online.getOtpLength(), online.getOtpDuration(),
                        online.getSharedSecretEncoding(), online.getSharedSecret()));

        // With host acme the link is read as OAM, whose keys are written with '::='; OAuthScope
        // a,b splits into the set {a, b}, and a plain secret= key is not read, so the shared
        // secret stays null.
        OAMConfiguration oam = (OAMConfiguration) parse("oraclemobileauthenticator://acme?ServiceType::=Both&ServiceName::=Acme"
                + "&LoginURL::=http://localhost/oam&SharedSecretAuthServerType::=HTTPBasicAuth&NotificationAuthServerType::=HTTPBasicAuth"
                + "&PushPreferencesEndpoint::=http://localhost/p&ChallengeAnswerEndpoint::=http://localhost/c&SenderId::=42"
                + "&OAMOAuthServiceEndpoint::=http://localhost/t&OAuthClientID::=app&OAuthScope::=a,b&secret=ignored");
        assertEquals(Arrays.asList("oam", "Both", "Acme", "http://localhost/oam", AuthServerType.HTTPBasicAuth, AuthServerType.HTTPBasicAuth,
                "http://localhost/p", "http://localhost/c", "42", "http://localhost/t", "app", new HashSet<>(Arrays.asList("a", "b")), null),
                Arrays.asList(oam.getServerType(), oam.getServiceType(), oam.getServiceName(), oam.getLoginUrl(), oam.getSsAuthType(),
                        oam.getNotificationAuthType(), oam.getPushPreferencesEndpoint(), oam.getChallengeAnswerEndpoint(), oam.getSenderId(),
                        oam.getServiceEndpoint(), oam.getClientId(), oam.getScope(), oam.getSharedSecret()));

        // a key of the other server's URIs is ignored
        assertEquals("alice", parse("otpauth://totp/Acme:alice?secret=JBFHX9CSUMMI2IFV&SenderId=42").getName());
        // Likewise an OAM link ignores an online-MFA key such as deviceId, even written with
        // '::='.
        assertEquals("Acme", parse("oraclemobileauthenticator://acme?ServiceName::=Acme&deviceId::=d1").getServiceName());

        // An https link and an otpauth HOTP link are both refused with null rather than an
        // exception.
        assertNull(parse("https://localhost/totp?secret=JBFHX9CSUMMI2IFV"));
        assertNull(parse("otpauth://hotp/Acme:alice?secret=JBFHX9CSUMMI2IFV"));
    }

    @Test
    public void oamConfigurationChecks() {
        // A bare activity is enough: the validator either starts the next screen from it or shows
        // an alert on it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Prefix each case completes with a ServiceType value and its auth types.
        String both = "oraclemobileauthenticator://acme?ServiceName::=Acme&LoginURL::=http://localhost/oam&ServiceType::=";
        // Accepted: SharedSecret over OAuth20 or with no type named, Both only when both auth
        // types are HTTPBasicAuth, and Notification over HTTPBasicAuth even without a LoginURL.
        String[] accepted = {both + "SharedSecret&SharedSecretAuthServerType::=OAuth20",
                both + "SharedSecret", // HTTP Basic unless named
                both + "Both&SharedSecretAuthServerType::=HTTPBasicAuth&NotificationAuthServerType::=HTTPBasicAuth",
                "oraclemobileauthenticator://acme?ServiceName::=Acme&ServiceType::=Notification&NotificationAuthServerType::=HTTPBasicAuth"};
        // Refused: an unknown auth type, an unknown service type, a LoginURL that is not a URL,
        // Both with OAuth20 or with its notification type missing, and Notification over OAuth20.
        String[] refused = {both + "SharedSecret&SharedSecretAuthServerType::=SAML", both + "Other&SharedSecretAuthServerType::=OAuth20",
                both.replace("http://localhost/oam", "localhost") + "SharedSecret&SharedSecretAuthServerType::=OAuth20",
                both + "Both&SharedSecretAuthServerType::=OAuth20&NotificationAuthServerType::=HTTPBasicAuth",
                both + "Both&SharedSecretAuthServerType::=HTTPBasicAuth",
                both + "Notification&NotificationAuthServerType::=OAuth20"};
        // getNextStartedActivity also removes the intent it returns, so each round sees only the
        // screen its own link started.
        for (String uri : accepted) {
            new ConfigurationValidator((OAMConfiguration) parse(uri), activity).processConfigMap();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(uri, OAMOnlineConfigActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getSerializableExtra("configuration") instanceof OAMConfiguration);
        }
        for (String uri : refused) {
            // Resetting first makes getLatestAlertDialog report only an alert raised by this link.
            ShadowAlertDialog.reset();
            new ConfigurationValidator((OAMConfiguration) parse(uri), activity).processConfigMap();
            assertNull(uri, shadowOf(activity).getNextStartedActivity());
            assertTrue(uri, ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    @Test
    public void signedRequestsOfTheEnrollmentPathAndTheKeyThatOutlivesItsKeyStoreManager() throws Exception {
        AppDriver driver = new AppDriver();
        // The server runs until the finally block below stops it.
        IdentityServer server = IdentityServer.start(0, 0);
        try {
            ConnectionService connection = new ConnectionService(driver.app);
            // An admin POST creates an enrollment on the server; its JSON carries, under uri, the
            // link the app would scan.
            JSONObject enrollment = new JSONObject(connection.requestWithMode(new URL(server.httpUrl() + "admin/enrollments"),
                    null, "{}", "application/json", 0).getResponseString());
            MFAConfiguration configuration = (MFAConfiguration) parse(enrollment.getString("uri"));
            // This body is posted to Authenticators, and the headers built next sign it with the
            // pair stored under the device id plus BASE.
            String payload = MFAUtility.buildPostAuthenticatorsPayload(configuration, driver.app);
            String alias = configuration.getDeviceId() + "BASE";
            Map<String, String> headers = MFAUtility.buildRequestHeaders(configuration, payload,
                    KeyStoreManager.getInstance().getKeyPair(alias), true);
            URL base = new URL(configuration.getLoginUrl());
            // A 201 means the server took both the registration and its signature.
            assertEquals(201, connection.requestWithMode(new URL(base, "Authenticators"), headers, payload, "application/json", 0).getStatusCode());

            // Creating another driver is what replaces the KeyStoreManager; the pair looked up
            // next under the same alias must still be the registered one, or the signed GET below
            // is refused.
            new AppDriver(); // a new KeyStoreManager, as after a restart of the app
            KeyPair keyPair = KeyStoreManager.getInstance().getKeyPair(alias);
            // Reads the registered device's senderId attribute; the fourth argument of
            // buildSignedHeaders is the signed body, empty for this GET.
            URL attributes = new URL(base, "Authenticators/" + configuration.getDeviceId() + "?attributes=senderId");
            ConnectionResult signed = connection.fetch(attributes, MFAUtility.buildSignedHeaders(configuration.getIssuer(),
                    configuration.getRequestSigningAlgorithm(), configuration.getDeviceId(), "", keyPair));
            assertEquals(200, signed.getStatusCode());
            assertTrue(new JSONObject(signed.getResponseString()).getString("senderId").length() > 0);

            // A fresh RSA pair the server never registered.
            KeyPair otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            // Using SHA256withRSA, signing a {} body for a bodiless GET, naming tenant2 as issuer,
            // or signing with the unregistered key each has to get 401.
            for (Map<String, String> refused : Arrays.asList(
                    MFAUtility.buildSignedHeaders(configuration.getIssuer(), "SHA256withRSA", configuration.getDeviceId(), "{}", keyPair),
                    MFAUtility.buildSignedHeaders("tenant2", "SHA256withRSA", configuration.getDeviceId(), "", keyPair),
                    MFAUtility.buildSignedHeaders(configuration.getIssuer(), "SHA256withRSA", configuration.getDeviceId(), "", otherKey))) {
                assertEquals(401, connection.fetch(attributes, refused).getStatusCode());
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into the
            // next test.
            server.stop();
        }
    }
}
