package oracle.idm.mobile.connection;

import java.net.URL;
import java.security.cert.X509Certificate;

import oracle.idm.mobile.OMExceptionEvent;

/**
 * A server offered a certificate chain that neither the platform nor the app's trust store trusts.
 */
public class SSLExceptionEvent extends OMExceptionEvent {
    private final X509Certificate[] certificateChain;
    private final URL serverUrl;

    public SSLExceptionEvent(X509Certificate[] certificateChain, URL serverUrl) {
        this.certificateChain = certificateChain;
        this.serverUrl = serverUrl;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public URL getServerUrl() {
        return serverUrl;
    }
}
