package oracle.idm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import challenge.ChallengeEvent;
import config.ConfigurationProvider;
import idserver.IdentityServer;
import oracle.idm.mobile.auth.ChallengeParams;
import oracle.idm.mobile.auth.OMAuthenticationChallengeType;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.UsernamePasswordChallengeHandler;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;
import oracle.idm.mobile.connection.ConnectionHandler;
import oracle.idm.mobile.connection.ConnectionResult;

/**
 * The OAM enrollment's shared secret from the identity server stand-in, the way
 * OAMOnlineConfiguration gets it: over OAuth 2.0 (its OAuthFlowCallback driving the service, then
 * the resource URL with the bearer token) and over HTTP Basic; and the refused sign-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class OMMobileSecurityServiceTest {
    private final IdentityServer server = IdentityServer.start(0, 0);
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectionHandler connection = new ConnectionHandler(context);

    public OMMobileSecurityServiceTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void oauthGetsSharedSecretAfterTrustingServerCertificate() throws Exception {
        JSONObject enrollment = enroll("{\"user\":\"alice\",\"password\":\"pw1\",\"https\":true}");
        JSONObject link = enrollment.getJSONObject("parameters");
        AppCallback app = new AppCallback("alice", "pw1");
        OMMobileSecurityService service = new OMMobileSecurityService(context, config(link), app);
        service.setup();
        OMAuthenticationContext authContext = (OMAuthenticationContext) app.await(1);
        assertEquals(Arrays.asList(OMAuthenticationChallengeType.USERNAME_PWD_REQUIRED,
                OMAuthenticationChallengeType.UNTRUSTED_SERVER_CERTIFICATE), app.challenges);
        assertTrue(authContext.isValid());

        // ResourceAccessTask: GET the resource URL (the link's LoginURL) with the bearer token
        Map<String, String> bearer = Collections.singletonMap("Authorization", "Bearer " + authContext.getTokens().get(0).getValue());
        ConnectionResult secret = connection.fetch(new URL(link.getString("LoginURL")), bearer);
        assertEquals(enrollment.getString("secret"), new JSONObject(secret.getResponseString()).getString("secret_key"));

        service.authenticate();
        assertSame(authContext, app.await(2));
        assertEquals(2, app.challenges.size());
        service.logout(true);
        assertFalse(authContext.isValid());
    }

    @Test
    public void basicAuthGetsSharedSecret() throws Exception {
        JSONObject enrollment = enroll("{\"user\":\"bob\",\"password\":\"pw2\",\"auth\":\"HTTPBasicAuth\"}");
        // NotificationEnrollmentTask: POST the LoginURL with the user's Basic credentials
        URL loginUrl = new URL(enrollment.getJSONObject("parameters").getString("LoginURL"));
        ConnectionResult secret = connection.requestWithMode(loginUrl, basic("bob:pw2"), "", "application/json", 0);
        assertEquals(enrollment.getString("secret"), new JSONObject(secret.getResponseString()).getString("secret_key"));
        assertEquals(401, connection.requestWithMode(loginUrl, basic("bob:pw1"), "", "application/json", 0).getStatusCode());
    }

    @Test
    public void wrongPasswordAndEmptyCredentialsAreRefused() throws Exception {
        JSONObject link = enroll("{\"user\":\"carol\",\"password\":\"pw3\"}").getJSONObject("parameters");
        assertEquals(OMErrorCode.UN_PWD_INVALID, signInError(link, "carol", "wrong"));
        // refused by the challenge handler before any call: the server would answer invalid_grant
        assertEquals(OMErrorCode.USERNAME_REQUIRED, signInError(link, "", "pw3"));
        assertEquals(OMErrorCode.PASSWORD_REQUIRED, signInError(link, "carol", ""));
    }

    private OMErrorCode signInError(JSONObject link, String user, String password) throws Exception {
        AppCallback app = new AppCallback(user, password);
        new OMMobileSecurityService(context, config(link), app).setup();
        return ((OMMobileSecurityException) app.await(1)).getError();
    }

    private JSONObject enroll(String request) throws Exception {
        return new JSONObject(connection.requestWithMode(new URL(server.httpUrl() + "admin/oam/enrollments"), null,
                request, "application/json", 0).getResponseString());
    }

    /** The map OAMOnlineConfiguration.startEnrollment builds from the enrollment link. */
    private static Map<String, Object> config(JSONObject link) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("AuthServerType", OMMobileSecurityService.AuthServerType.getAuthServerType(link.getString("SharedSecretAuthServerType")));
        config.put("OAMOAuthServiceEndpoint", link.getString("OAMOAuthServiceEndpoint"));
        config.put("OAuthAuthorizationGrantType", OAuthAuthorizationGrantType.RESOURCE_OWNER);
        config.put("ApplicationName", "OMA");
        config.put("OAuthClientID", link.getString("OAuthClientID"));
        config.put("OAuthScope", new HashSet<>(Arrays.asList(link.getString("OAuthScope").split(","))));
        return config;
    }

    private static Map<String, String> basic(String credentials) {
        return Collections.singletonMap("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
    }

    /** Answers as OAMOnlineConfiguration's OAuthFlowCallback does; the SSL dialog's accept is taken. */
    private class AppCallback implements ConfigurationProvider {
        final String user;
        final String password;
        final List<OMAuthenticationChallengeType> challenges = new ArrayList<>();
        final List<Object> results = new ArrayList<>();

        AppCallback(String user, String password) {
            this.user = user;
            this.password = password;
        }

        Object await(int count) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 20000; results.size() < count && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return results.get(count - 1);
        }

        @Override
        public void onSetupResult(OMMobileSecurityService service, OMMobileSecurityConfiguration configuration, OMMobileSecurityException e) {
            try {
                service.authenticate();
            } catch (OMMobileSecurityException e1) {
                results.add(e1);
            }
        }

        @Override
        public void onChallenge(OMMobileSecurityService service, ChallengeParams params, UsernamePasswordChallengeHandler handler) {
            challenges.add(params.getType());
            Map<String, Object> answer = new HashMap<>();
            if (params.getType() == OMAuthenticationChallengeType.UNTRUSTED_SERVER_CERTIFICATE) {
                try {
                    X509Certificate certificate = ((X509Certificate[]) params.getParameters().get("untrusted_server_certificate_chain_key"))[0];
                    new ConnectionHandler(context).getCertificateService().addCertificate(certificate);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                answer = null;
            } else {
                answer.put("username_key", user);
                answer.put("password_key", password);
            }
            handler.handleResponse(answer);
        }

        @Override
        public void onAuthenticationResult(OMMobileSecurityService service, OMAuthenticationContext authContext, OMMobileSecurityException e) {
            results.add(e != null ? e : authContext);
        }

        @Override
        public void onChallengeEvent(OMMobileSecurityService service, ChallengeParams params, ChallengeEvent event) {
        }

        @Override
        public void onSetupError(OMMobileSecurityService service, OMMobileSecurityException e) {
        }

        @Override
        public Handler getHandler() {
            return null;
        }
    }
}
