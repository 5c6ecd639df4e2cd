/*
 * Every public request method passes into send, which opens the connection, gives an HTTPS
 * connection a socket factory backed by a new AppTrustManager, writes the headers, content type
 * and UTF-8 body, and then reads the status and body. Transport failures are turned into
 * OMMobileSecurityException codes, and the connection is always disconnected. One
 * OMCertificateService is created lazily and shared by every AppTrustManager. When
 * supportedProtocols is set, each TLS socket is limited to those protocols.
 */
package oracle.idm.mobile.connection;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.certificate.OMCertificateService;

/**
 * Sends the SDK's HTTP requests: fetch is a GET, requestWithMode a POST, requestWithOptions a PUT,
 * request and requestWithRetry a DELETE. The int flags of the callers ask for the ordinary JSON
 * exchange (headers, content type, body out and answer in), which every request makes. A server
 * certificate is trusted when the platform or the app's own trust store trusts it.
 */
public class ConnectionHandler {
    private final Context context;
    /**
     * Created on first use by getCertificateService, not in the constructor, so the trust-store
     * file is not read until it is needed.
     */
    private OMCertificateService certificateService;
    /**
     * Null means the TLS protocols that the platform enables by default.
     */
    private String[] supportedProtocols;

    public ConnectionHandler(Context context) {
        this.context = context;
    }

    public void setSupportedProtocols(String[] supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }

    /**
     * Synchronized so concurrent first calls still create only one service.
     */
    public synchronized OMCertificateService getCertificateService() throws CertificateException {
        if (certificateService == null) {
            certificateService = new OMCertificateService(context);
        }
        return certificateService;
    }

    public SSLSocketFactory getSslSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Each call builds a new trust manager over the store's current contents.
        return sslSocketFactory(new AppTrustManager());
    }

    public ConnectionResult fetch(URL url, Map<String, String> headers) throws OMMobileSecurityException {
        // A GET sends no body or content type.
        return send("GET", url, headers, null, null);
    }

    public ConnectionResult requestWithMode(URL url, Map<String, String> headers, String body, String contentType, int flags) throws OMMobileSecurityException {
        return send("POST", url, headers, body, contentType);
    }

    public ConnectionResult requestWithOptions(URL url, Map<String, String> headers, String body, String contentType, int flags) throws OMMobileSecurityException {
        return send("PUT", url, headers, body, contentType);
    }

    public ConnectionResult request(URL url, Map<String, String> headers, String body, String contentType) throws OMMobileSecurityException {
        return send("DELETE", url, headers, body, contentType);
    }

    public ConnectionResult requestWithRetry(URL url, Map<String, String> headers, String body, String contentType, int flags) throws OMMobileSecurityException {
        return send("DELETE", url, headers, body, contentType);
    }

    private ConnectionResult send(String method, URL url, Map<String, String> headers, String body, String contentType) throws OMMobileSecurityException {
        AppTrustManager trustManager = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                // A new trust manager per request keeps the refused chain tied to this one
                // request.
                trustManager = new AppTrustManager();
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory(trustManager));
            }
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (contentType != null) {
                // This is set after the caller's headers, so it replaces any Content-Type among
                // them.
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (body != null) {
                // Output must be enabled before getOutputStream; requests with a null body skip
                // this.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            // At 400 and above the body comes from the error stream, which may be null; for
            // example, a 404 with no body gives an empty string.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ConnectionResult(statusCode, connection.getResponseMessage(), read(in));
        } catch (SSLException e) {
            if (trustManager != null && trustManager.untrustedChain != null) {
                throw new OMMobileSecurityException(OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION,
                        new SSLExceptionEvent(trustManager.untrustedChain, url), e);
            }
            throw new OMMobileSecurityException(OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION, e);
        } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
            throw new OMMobileSecurityException(OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER, e);
        } catch (IOException e) {
            throw new OMMobileSecurityException(OMErrorCode.UNABLE_OPEN_CONNECTION, e);
        } catch (GeneralSecurityException e) {
            throw new OMMobileSecurityException(OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION, e);
        } finally {
            if (connection != null) {
                // Runs on both success and failure, and only after the body has been read into a
                // string.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream reads as an empty body.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read blocks until it returns at least one byte or -1 at the end of the stream, so
            // the loop stops only at the end.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private SSLSocketFactory sslSocketFactory(X509TrustManager trustManager) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only this trust manager is used; the null key managers and random source let the
        // platform use its defaults.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        // The protocol wrapper is applied only when protocols were set.
        return supportedProtocols == null ? factory : new ProtocolSocketFactory(factory, supportedProtocols);
    }

    /**
     * Trusts what the platform trusts, then what the app's trust store holds; keeps the chain it
     * refused for the SSLExceptionEvent.
     */
    private class AppTrustManager implements X509TrustManager {
        private final X509TrustManager platform;
        private final X509TrustManager app;
        private X509Certificate[] untrustedChain;

        AppTrustManager() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            factory.init((KeyStore) null);
            platform = (X509TrustManager) factory.getTrustManagers()[0];
            // Null while the app store is empty.
            app = getCertificateService().getTrustManager();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client certificates are checked only against the platform.
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The platform is asked first and the app store only when the platform refuses. For
            // example, a self-signed server certificate that was added through addCertificate
            // fails the platform check, passes the app check, and the handshake goes on.
            try {
                platform.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                try {
                    if (app == null) {
                        // Rethrowing the platform's exception lets the catch below record the
                        // chain when there is no app store.
                        throw e;
                    }
                    app.checkServerTrusted(chain, authType);
                } catch (CertificateException untrusted) {
                    // The refused chain is kept whichever check failed last, and send reads it
                    // after the handshake fails.
                    untrustedChain = chain;
                    throw untrusted;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Only the platform's issuers are reported, not those in the app store.
            return platform.getAcceptedIssuers();
        }
    }

    /**
     * Enables the supported protocols on each socket it makes.
     */
    private static class ProtocolSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory factory;
        private final String[] protocols;

        ProtocolSocketFactory(SSLSocketFactory factory, String[] protocols) {
            this.factory = factory;
            this.protocols = protocols;
        }

        private Socket enable(Socket socket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return factory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return factory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // This overload layers TLS over an existing socket, and the protocols are still
            // restricted.
            return enable(factory.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enable(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enable(factory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(factory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enable(factory.createSocket(address, port, localAddress, localPort));
        }
    }
}
