/*
 * Wraps one ConnectionHandler built from the given Context and forwards HTTP requests, certificate
 * lookups and SSL socket factory lookups to it. On Android releases before Lollipop, the
 * constructor limits the handler to TLSv1 through TLSv1.2. sendDeviceDetails combines several
 * helpers: it builds a push-registration payload, signs it with the key pair stored under the
 * account's device id plus "BASE", and sends it to that device's authenticators endpoint. Failures
 * there are logged and surface as OMMobileSecurityException.
 */
package oracle.idm.mobile.authenticator;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;
import oracle.idm.mobile.authenticator.policy.PolicyEnforcementResult;
import oracle.idm.mobile.certificate.OMCertificateService;
import oracle.idm.mobile.connection.ConnectionHandler;
import oracle.idm.mobile.connection.ConnectionResult;

import network.ConnectionFlags;

public class ConnectionService {
    private static final String TAG = ConnectionService.class.getSimpleName();

    /**
     * Created once in the constructor and shared by every forwarding method, so protocol settings
     * made there apply to all requests.
     */
    private ConnectionHandler connection;
    /**
     * Kept only so sendDeviceDetails can pass it to the payload builder.
     */
    private Context context;

    public ConnectionService(Context context) {
        this.context = context;
        connection = new ConnectionHandler(context);
        // The protocol list is set only below API 21; on later releases the handler's own defaults
        // are left in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            connection.setSupportedProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        }
    }

    public OMCertificateService getCertificateService() throws CertificateException {
        return connection.getCertificateService();
    }

    public SSLSocketFactory getSslSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return connection.getSslSocketFactory();
    }

    public ConnectionResult request(URL url, Map<String, String> requestParams, String entity, String httpContentType) throws OMMobileSecurityException {
        return connection.request(url, requestParams, entity, httpContentType);
    }

    /**
     * retryStrategy is passed through unchanged; its values are interpreted by ConnectionHandler.
     */
    public ConnectionResult requestWithRetry(URL url, Map<String, String> requestParams, String entity, String httpContentType, int retryStrategy) throws OMMobileSecurityException {
        return connection.requestWithRetry(url, requestParams, entity, httpContentType, retryStrategy);
    }

    public ConnectionResult fetch(URL url, Map<String, String> requestParams) throws OMMobileSecurityException {
        return connection.fetch(url, requestParams);
    }

    public ConnectionResult requestWithOptions(URL url, Map<String, String> requestParams,
                                               String postdata, String httpContentType,
                                               int connectionflags) throws OMMobileSecurityException {
        return connection.requestWithOptions(url, requestParams, postdata, httpContentType, connectionflags);
    }

    public ConnectionResult requestWithMode(URL url, Map<String, String> requestParams, String body, String contentType,
                                            int flagsMode) throws OMMobileSecurityException {
        return connection.requestWithMode(url, requestParams, body, contentType, flagsMode);
    }

    /**
     * Re-sends device details for a stored account and returns the raw result without checking the
     * status code, so callers must inspect it. The request id is passed as an empty string, unlike
     * SendDeviceDetailsTask, which passes the configuration's request id.
     */
    public ConnectionResult sendDeviceDetails(MFAAccount account, PolicyEnforcementResult enforcementResult) throws OMMobileSecurityException {
        String senderId = account.getSenderId();
        String deviceId = account.getDeviceId();
        String payload = MFAUtility.buildPushRegistrationPayload(context, senderId, "", enforcementResult);
        // The alias is the device id plus "BASE", the same alias SendDeviceDetailsTask uses, so
        // both sign with the same key pair.
        KeyPair keyPair = KeyStoreManager.getInstance().getKeyPair(deviceId + "BASE");
        // The headers are signed over this exact payload string, which is also the request body,
        // so the payload must not change between signing and sending.
        Map<String, String> httpParams = MFAUtility.buildSignedHeaders(account.getIssuer(), account.getRequestSigningAlgorithm(), account.getDeviceId(), payload, keyPair);

        ConnectionResult connectionResult;
        try {
            // The URL is the login URL L, then the authenticators API name A, then "/", then
            // device id D, giving L + A + "/" + D. The OR'd flags ask the handler both to send the
            // body and to read the response.
            connectionResult = connection.requestWithOptions(new URL(account.getLoginUrl() + MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName() + "/" + deviceId), httpParams, payload, "application/json", ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);
            Log.v(TAG, "response in sendDeviceDetailsToServer is" + connectionResult.getResponseString());

        } catch (OMMobileSecurityException exception) {
            Log.e(TAG, exception.getMessage(), exception);
            throw exception;
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
        }
        return connectionResult;
    }
}
