// Stand-in for the device's AndroidKeyStore JCA provider (see the class comment).
package keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: KeyStore
 * "AndroidKeyStore" and KeyPairGenerator "RSA" with a KeyGenParameterSpec. Keys are software RSA
 * keys with a self-signed certificate, kept in a file in the app's files dir so they outlive a
 * restart. The host installs it, as the platform does on a device, with {@link #install}.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";

    private AndroidKeyStoreProvider(final File file) {
        super(NAME, "1.0", "Stand-in for the device's Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(file);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(file);
            }
        });
    }

    /**
     * Installs the provider for the app of the context, in place of one installed before.
     */
    public static void install(Context context) {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider(new File(context.getFilesDir(), "AndroidKeyStore.keys")));
    }

    /**
     * @return each alias with its PKCS#8 private key followed by its X.509 certificate chain
     */
    @SuppressWarnings("unchecked")
    private static synchronized HashMap<String, byte[][]> read(File file) {
        if (!file.exists()) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (HashMap<String, byte[][]>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ProviderException(e);
        }
    }

    private static synchronized void write(File file, HashMap<String, byte[][]> entries) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(entries);
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    static final class Store extends KeyStoreSpi {
        private final File file;

        Store(File file) {
            this.file = file;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            read(file);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            byte[][] entry = read(file).get(alias);
            if (entry == null) {
                return null;
            }
            try {
                // The key comes back as an ordinary software RSA key whose PKCS#8 encoding can be
                // read, unlike the device keystore, whose private keys cannot be exported and give
                // null from getEncoded.
                return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(entry[0]));
            } catch (GeneralSecurityException e) {
                throw new UnrecoverableKeyException(e.getMessage());
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            byte[][] entry = read(file).get(alias);
            if (entry == null) {
                return null;
            }
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                Certificate[] chain = new Certificate[entry.length - 1];
                for (int i = 1; i < entry.length; i++) {
                    chain[i - 1] = factory.generateCertificate(new ByteArrayInputStream(entry[i]));
                }
                return chain;
            } catch (CertificateException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Only a private key with its chain is kept here, while the device keystore also
            // stores secret keys.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("A private key with its certificate chain is required");
            }
            byte[][] entry = new byte[chain.length + 1][];
            entry[0] = key.getEncoded();
            try {
                for (int i = 0; i < chain.length; i++) {
                    entry[i + 1] = chain[i].getEncoded();
                }
            } catch (CertificateException e) {
                throw new KeyStoreException(e);
            }
            HashMap<String, byte[][]> entries = read(file);
            entries.put(alias, entry);
            write(file, entries);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            HashMap<String, byte[][]> entries = read(file);
            entries.remove(alias);
            write(file, entries);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(read(file).keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return read(file).containsKey(alias);
        }

        @Override
        public int engineSize() {
            return read(file).size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This throws here, where the device keystore gives the entry's creation date.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Trusted certificate entries are refused here, unlike the device keystore, which
            // stores them.
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final File file;
        private KeyGenParameterSpec spec;

        Generator(File file) {
            this.file = file;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * Makes the key pair and keeps it under the spec's alias with a self-signed certificate
         * of the spec's subject, serial number and validity.
         */
        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                                spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                                spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                // The spec's purposes, paddings, digests and user-authentication rules are neither
                // kept nor enforced, so the key may be used for any operation, unlike a key made
                // by the device keystore.
                new Store(file).engineSetKeyEntry(spec.getKeystoreAlias(), pair.getPrivate(), null,
                        new Certificate[]{certificate});
                return pair;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }
}
