/*
 * Holds one KeyStore of the platform's default type, loaded from the file if it exists or started
 * empty. addCertificate adds a certificate under a generated alias and rewrites the whole file.
 * getTrustManager builds a trust manager over the current contents. Both methods are synchronized
 * on the same instance, so additions and trust-manager builds do not interleave.
 */
package oracle.idm.mobile.certificate;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The app's own trust store: server certificates the user chose to trust, kept in a file of the
 * app so that they stay trusted.
 */
public class OMCertificateService {
    private static final String FILE_NAME = "trusted_certificates";
    private static final char[] PASSWORD = "trusted_certificates".toCharArray();

    private final File file;
    private final KeyStore keyStore;

    public OMCertificateService(Context context) throws CertificateException {
        // The store lives in the app's private files directory under a fixed name.
        file = new File(context.getFilesDir(), FILE_NAME);
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, PASSWORD);
                }
            } else {
                // A KeyStore must be loaded before use; loading with null creates it empty.
                keyStore.load(null, null);
            }
        } catch (IOException | GeneralSecurityException e) {
            // Every load failure, including an unreadable or corrupt file, is rethrown as a
            // CertificateException, so the service cannot be built.
            throw new CertificateException(e);
        }
    }

    public synchronized void addCertificate(X509Certificate certificate) throws CertificateException {
        try {
            // A certificate that is already stored is skipped without writing the file.
            if (keyStore.getCertificateAlias(certificate) != null) {
                return;
            }
            // The alias is the entry count, so with two entries stored the next alias is "cert2";
            // because entries are only ever added here, each new alias is free.
            keyStore.setCertificateEntry("cert" + keyStore.size(), certificate);
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, PASSWORD);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * A trust manager over the certificates added so far, or null while there are none.
     */
    public synchronized X509TrustManager getTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        // Returns null for an empty store so callers can tell that there is no app store to check;
        // AppTrustManager in ConnectionHandler relies on this.
        if (keyStore.size() == 0) {
            return null;
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Only the first trust manager from the factory is used, cast to the X.509 type.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }
}
