/*
 * Exercises ConnectionHandler against an IdentityServer in the same process: an enrollment is
 * created, a device registers an RSA public key with signed headers, reads an attribute back, and
 * a request whose signature covers a different body is refused. A second test checks the error for
 * a closed port and for the server's self-signed HTTPS certificate, then adds that certificate
 * through the handler's certificate service and expects both that handler and a new one to
 * connect. Each test gets its own server on free ports, stopped afterwards.
 */
package oracle.idm.mobile.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import idserver.IdentityServer;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;

/**
 * The connection layer against the identity server stand-in: signed calls, a refused signature,
 * a refused connection, and an untrusted certificate that the app's trust store then trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHandlerTest {
    /**
     * Started when the instance is made, on any free ports.
     */
    private final IdentityServer server = IdentityServer.start(0, 0);
    private final ConnectionHandler handler = new ConnectionHandler(RuntimeEnvironment.getApplication());

    /**
     * Declared so that the field initializers may throw checked exceptions.
     */
    public ConnectionHandlerTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signedPostAndGetRoundTripAndBadSignatureIsRefused() throws Exception {
        // Posting {} to the admin path creates an enrollment whose deviceId, loginUrl, requestId
        // and otp the registration below uses.
        JSONObject enrollment = new JSONObject(handler.requestWithMode(new URL(server.httpUrl() + "admin/enrollments"),
                null, "{}", "application/json", 0).getResponseString());
        String deviceId = enrollment.getString("deviceId");
        String base = enrollment.getString("loginUrl");
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Registration payload: device, request and the DER-encoded public key in Base64 under
        // BASE.
        String payload = new JSONObject().put("deviceId", deviceId).put("requestId", enrollment.getString("requestId"))
                .put("publicKeys", new JSONObject().put("BASE", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())))
                .toString();
        Map<String, String> headers = signedHeaders(payload, deviceId, keyPair);
        // The enrollment's one-time code goes in Authorization.
        headers.put("Authorization", enrollment.getString("otp"));

        ConnectionResult registration = handler.requestWithMode(new URL(base + "Authenticators"), headers, payload, "application/json", 0);
        // 201: the authenticator record was created.
        assertEquals(201, registration.getStatusCode());
        JSONObject registered = new JSONObject(registration.getResponseString());
        assertTrue(registered.getString("otpSecret").length() > 0);

        // The GET has no body, so its signature covers an empty payload.
        ConnectionResult attributes = handler.fetch(new URL(base + "Authenticators/" + deviceId + "?attributes=senderId"),
                signedHeaders("", deviceId, keyPair));
        assertTrue(attributes.isSuccess());
        assertEquals(registered.getString("senderId"), new JSONObject(attributes.getResponseString()).getString("senderId"));

        // The signature covers {} while a different body is sent, so the server answers 401 with
        // code AUTH-1010.
        ConnectionResult refused = handler.requestWithOptions(new URL(base + "Authenticators/" + deviceId),
                signedHeaders("{}", deviceId, keyPair), "{\"status\":\"ENROLLED\"}", "application/json", 0);
        assertEquals(401, refused.getStatusCode());
        assertEquals("AUTH-1010", new JSONObject(refused.getResponseString()).getJSONArray("errors").getJSONObject(0).getString("code"));
    }

    @Test
    public void refusedConnectionAndUntrustedCertificateThenTrusted() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, leaving a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        try {
            // A plain connection failure gives its own error code and no SSL event.
            handler.fetch(new URL("http://127.0.0.1:" + closedPort + "/"), null);
            fail();
        } catch (OMMobileSecurityException e) {
            assertEquals(OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER, e.getError());
            assertNull(e.getExceptionEvent());
        }

        URL logo = new URL(server.httpsUrl() + "mfa/v1/logo");
        try {
            // The self-signed certificate is not trusted yet, so the fetch fails with an
            // SSLExceptionEvent holding the server's chain and the requested URL.
            handler.fetch(logo, null);
            fail();
        } catch (OMMobileSecurityException e) {
            assertEquals(OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION, e.getError());
            SSLExceptionEvent event = (SSLExceptionEvent) e.getExceptionEvent();
            assertEquals(server.getCertificate(), event.getCertificateChain()[0]);
            assertEquals(logo, event.getServerUrl());
            // Adding the leaf certificate to the handler's store lets later calls through.
            handler.getCertificateService().addCertificate(event.getCertificateChain()[0]);
        }
        assertEquals(200, handler.fetch(logo, null).getStatusCode());
        // A new handler also succeeds, so the added certificate outlives the handler that added
        // it.
        assertEquals(200, new ConnectionHandler(RuntimeEnvironment.getApplication()).fetch(logo, null).getStatusCode());
    }

    private static Map<String, String> signedHeaders(String payload, String deviceId, KeyPair keyPair) throws Exception {
        long time = System.currentTimeMillis();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        // Signs payload, time and deviceId joined in that order; the header carries time and
        // deviceId so the same string can be rebuilt for verification.
        signature.update((payload + time + deviceId).getBytes());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Signature", "data:" + Base64.getEncoder().encodeToString(signature.sign())
                + ";algo:SHA256withRSA;time:" + time + ";deviceId:" + deviceId);
        // Names the tenant, tenant1, that the request is meant for.
        headers.put("X-RESOURCE-IDENTITY-DOMAIN-NAME", "tenant1");
        return headers;
    }
}
