package oracle.idm.mobile.authenticator.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import app.localauth.LocalAuthCrypto;
import logging.AppLogger;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.password.DefaultPasswordCharacterSet;
import oracle.idm.mobile.authenticator.password.PasswordGenerator;
import oracle.idm.mobile.crypto.CryptoException;
import oracle.idm.mobile.crypto.OMKeyManagerException;

import org.spongycastle.cert.X509v1CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps account key pairs: below API 23 in a password-protected PKCS12 file "omaKeyStore.bks",
 * from API 23 in AndroidKeyStore, with entries moved from the file store on access.
 */
public class KeyStoreManager {
    private static String TAG = KeyStoreManager.class.getSimpleName();
    /**
     * Singleton
     */
    private static KeyStoreManager instance = null;

    /**
     * Keystore
     */
    private KeyStore keyStore =  null;
    private KeyStore androidKeyStore = null;

    private KeyStoreManager() throws OMMobileSecurityException {
        initKeyStore();
    }

    /**
     * Generates an X.509 certificate for the given public key, signing it with the given signature
     * algorithm.
     *
     * @param  keyPair
     * @param  signatureAlgorithmName
     * @param  uid
     * @return the certificate.
     */
    private X509Certificate generateCertificate(KeyPair keyPair,
                                                String signatureAlgorithmName,
                                                String uid) {

        // Self-signed certificate valid from now for 25 years; issuer and subject are both "CN=" +
        // uid.
        Calendar calendar = Calendar.getInstance();
        Date notBefore = calendar.getTime();
        calendar.add(Calendar.YEAR, 25);
        Date notAfter = calendar.getTime();

        X500Principal issuer =
                new X500Principal("CN=" + uid);
        X500Principal subject = issuer;

        // Create a builder for a V1 X.509 certificate
        X509v1CertificateBuilder builder = null;
        ContentSigner signer = null;
        X509Certificate certOut = null;

        // Create a builder for content signers signing with the given signature algorithm
        // and they private key
        try {
            // If the signer cannot be built, the error is only logged and null is returned, so
            // storeKeyPair gets a chain holding null.
            signer = new JcaContentSignerBuilder(signatureAlgorithmName).build(keyPair.getPrivate());
        } catch (OperatorCreationException oce) {
            Log.e(TAG, "generateCertificate OperatorCreationException : ", oce);
        }

        builder = new JcaX509v1CertificateBuilder(issuer, BigInteger.valueOf(nextCertificateSerialNumber()),
                    notBefore, notAfter, subject, keyPair.getPublic());
        if(signer != null){
            // Get the certificate holder with the provided signer and use to get the real certificate
            try {
                certOut =
                        new JcaX509CertificateConverter().getCertificate(builder.build(signer));
            } catch (CertificateException ce) {
                Log.e(TAG, "generateCertificate CertificateException : ", ce);
            }
        }
        return certOut;
    }

    /**
     * Returns the next available SerialNumebr for a certificate.
     *
     * @return the next available SerialNumber.
     */
    private long nextCertificateSerialNumber() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                OMAApplication.getInstance().getApplicationContext());

        long certificateSerialNumber =
                prefs.getLong("certificateSerialNumber", 1);
        certificateSerialNumber++;
        prefs.edit().putLong(
                "certificateSerialNumber", certificateSerialNumber).apply();
        return certificateSerialNumber;
    }

    /**
     * Generates a password from all the default password character sets.
     *
     * @return the generated password.
     */
    private char[] generatePassword() {
        // Password drawn from every default character set, with the length bounds 14 and 15 given
        // to the generator.
        return new PasswordGenerator(
                new HashSet<>(EnumSet.allOf(DefaultPasswordCharacterSet.class)), 14, 15).generate();
    }

    /**
     * Returns the {@link KeyStoreManager} instance
     *
     * @return the {@link KeyStoreManager} instance
     * @throws OMMobileSecurityException if the keystore cannot be initialized.
     */
    public static KeyStoreManager getInstance() throws OMMobileSecurityException {
        // Lazy singleton with no synchronization; concurrent first calls can build two instances.
        if (instance == null) {
            instance = new KeyStoreManager();
        }
        return instance;
    }

    /**
     * Returns the keystore password
     *
     * @return the keystore password
     * @throws OMAuthenticationManagerException
     * @throws CryptoException if there is an error in generate keystore password.
     * @throws OMKeyManagerException
     */
    private char[] getKeyStorePassword()
            throws OMAuthenticationManagerException, CryptoException, OMKeyManagerException {
        Context context = OMAApplication.getInstance().getApplicationContext();
        SharedPreferences settingsPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LocalAuthCrypto crypto = new LocalAuthCrypto(context);
        String keystorePassword =
                settingsPreferences.getString("kP", "");

        if (TextUtils.isEmpty(keystorePassword)) {
            keystorePassword = crypto.encryptForUser(String.valueOf(generatePassword()));
            settingsPreferences.edit().putString(
                    "kP", keystorePassword).apply();
        }
        String privateKeyStoreKey = crypto.decryptForUser(keystorePassword);
        if (TextUtils.isEmpty(privateKeyStoreKey)) {
            throw new OMKeyManagerException(OMErrorCode.INTERNAL_ERROR,
                    "Encrypted KeyStore password cannot be decrypted");
        }
        return privateKeyStoreKey.toCharArray();
    }

    /**
     * Initialize the keystore
     */
    private void initKeyStore() throws OMMobileSecurityException {
        Context context = OMAApplication.getInstance().getApplicationContext();
        /* get the keystore */
        try {
            // The file store is created on every API level so older entries can still be read for
            // migration.
            keyStore = KeyStore.getInstance("pkcs12");
        } catch (KeyStoreException ke) {
            Log.e(TAG, "Error while Initializing KeyStore : " + ke.getMessage(), ke);
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, ke);
        }

        // AndroidKeyStore is loaded only on API 23+; below that androidKeyStore stays null and the
        // branches that use it are never taken.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                androidKeyStore.load(null);
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                Log.e(TAG, "Error while Initializing Android KeyStore : " + e.getMessage(), e);
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
            }
        }
        FileInputStream inputStream = null;
        try {
            inputStream = context.openFileInput("omaKeyStore.bks");
            // A missing file falls back to an empty in-memory store. Below API 23, where the file
            // is saved again, an existing file that cannot be read is an error rather than being
            // replaced on the next save; from API 23 it is only read for migration.
            keyStore.load(inputStream, getKeyStorePassword());
        } catch (Exception e) {
            Log.w(TAG, "KeyStore could not be opened" + e.getMessage(), e);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !(e instanceof FileNotFoundException)) {
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
            }
            if (keyStore != null) {
                try {
                    keyStore.load(null, getKeyStorePassword());

                } catch (Exception e1) {
                    Log.w(TAG, "KeyStore could not be initialized" + e.getMessage(), e);
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "initKeyStore" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Retrieves the key pair corresponding to the uid
     *
     * @param  keyStore
     * @param  uid
     * @return the retrieved key pair.
     * @throws OMMobileSecurityException if there is an error retrieving key pair.
     */
    private KeyPair retrieveKeyPair(KeyStore keyStore, String uid) throws OMMobileSecurityException {

        Key key = null;
        Log.v(TAG, "Retrieving key for keyID: " + uid);

        /* retrieve the key and certificate and generate a key pair */
        try {
            // Null means no entry for uid. The prefix before "BASE" or "PUSH" is used as the
            // device ID, only to log the matching account name.
            key = keyStore.getKey(uid, getKeyStorePassword());
            if (key == null) {
                Log.d(TAG, "Key retrieved is null");
                int index = uid.indexOf("BASE");
                if (index == -1) {
                    index = uid.indexOf("PUSH");
                }

                /* Log for debugging. */
                if (index != -1) {
                    String deviceID = uid.substring(0, index);
                    UserAccount account = OMAApplication.getInstance().getAccountDatabase().getAccountByDeviceId(deviceID);
                    if (account != null) {
                        Log.e(TAG, "MFAAccount for which key is null: " + account.getName());
                    }
                }

                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, "Key retrieved is null");
            }
        } catch (OMAuthenticationManagerException | CryptoException | OMKeyManagerException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
        }

        // A non-private key entry is rejected before the certificate lookup.
        if (!(key instanceof PrivateKey)) {
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, "Key is not an instanceof PrivateKey");
        }
        // Get certificate of public key
        Certificate cert = null;
        try {
            cert = keyStore.getCertificate(uid);
            // A missing certificate makes cert null and throws NullPointerException, which the
            // catch clause does not handle.
            PublicKey publicKey = cert.getPublicKey();

            return new KeyPair(publicKey, (PrivateKey) key);
        } catch (KeyStoreException kse) {
            Log.e(TAG, kse.getMessage(), kse);
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, kse);
        }
    }

    /**
     * Saves the keystore.
     *
     * @throws OMKeyManagerException if the keystore file cannot be written.
     */
    private void saveKeyStore() throws OMKeyManagerException {

        Context context = OMAApplication.getInstance().getApplicationContext();

        /* Store away the keystore. */
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("omaKeyStore.bks", Context.MODE_PRIVATE);
            keyStore.store(fos, getKeyStorePassword());
            AppLogger.debug(TAG, "KeyStore Saved!");
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage(), e);
            throw new OMKeyManagerException(OMErrorCode.INTERNAL_ERROR, "KeyStore could not be saved.");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Stores the keypair.
     *
     * @param  keyPair
     * @param  signatureAlgorithm
     * @param  uid
     * @throws OMKeyManagerException if there is any error in storing the keypair.
     */
    private void storeKeyPair(KeyPair keyPair, String signatureAlgorithm, String uid)
            throws OMKeyManagerException {
        Log.d(TAG, "storeKeyPair for keyId= " + uid);

        X509Certificate certificate = generateCertificate(keyPair, signatureAlgorithm, uid);
        Certificate[] certChain = {certificate};

        try {
            // Below API 23 the entry is protected with the keystore password and the file is
            // rewritten at once. AndroidKeyStore entries take no password and are stored by the
            // platform.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                keyStore.setKeyEntry(uid, keyPair.getPrivate(), getKeyStorePassword(), certChain);
                saveKeyStore();
            } else {
                androidKeyStore.setKeyEntry(uid, keyPair.getPrivate(), null, certChain);
            }
        }  catch (Exception e) {
            Log.w(TAG, "initKeyStore" + e.getMessage(), e);
            throw new OMKeyManagerException(OMErrorCode.INTERNAL_ERROR, "Exception while performing keyStore operation.");
        }
    }

    /**
     * Checks if keystore has an entry corresponding to tag
     *
     * @param  tag
     * @return {@code true}, if any entry found for the tag; {@code false}, otherwise.
     * @throws KeyStoreException if the keystore has not been initialized.
     */
    public boolean containsKey(String tag) throws KeyStoreException {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return keyStore.containsAlias(tag);
        }
        else{
            migrateKeyPair(tag);
            return androidKeyStore.containsAlias(tag);
        }
    }

    /**
     * Generates a Key Pair
     *
     * @param  keyTag
     * @param  signatureAlgorithm
     * @param  keySize
     * @return keyPair.
     */
    public KeyPair generateKeyPair(String keyTag, String signatureAlgorithm, int keySize) {

        Log.d(TAG, "generateKeyPair");
        KeyPair keyPair = null;
        try {
            KeyPairGenerator generator;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
                generator.initialize(keySize);
            } else {
                // On API 23+ the key is made inside AndroidKeyStore under keyTag for SHA-256 RSA
                // PKCS#1 signing only; other digests will fail with this key.
                generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(
                        keyTag,
                        KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setKeySize(keySize)
                        .build());
            }

            keyPair = generator.generateKeyPair();
            // storeKeyPair then writes the entry again with a self-signed certificate.
            storeKeyPair(keyPair, signatureAlgorithm, keyTag);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | OMKeyManagerException e) {
            // Any failure is logged and null is returned, even when the key pair was already
            // generated.
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        return keyPair;
    }

    /**
     * Moves an entry from the file store into AndroidKeyStore: store it there first, then delete
     * it from the file store. The deletion is not written to the file here, and a failed lookup
     * just means there is nothing to migrate.
     */
    public void migrateKeyPair(String alias) {
        KeyPair keyPair = null;
        try {
            keyPair = retrieveKeyPair(keyStore, alias);
        } catch (OMMobileSecurityException e) {
            Log.d(TAG, "Exception in getting keyPair from old keystore.");
        }
        if (keyPair != null) {
            try {
                // Removes every "BASE" and "PUSH" from the alias to get the device ID whose
                // signing algorithm is used for the new certificate.
                String deviceId = alias.replace("BASE", "").replace("PUSH", "");
                String signingAlgorithm = OMAApplication.getInstance().getAccountDatabase().getSigningAlgorithm(deviceId);
                storeKeyPair(keyPair, signingAlgorithm, alias);
                keyStore.deleteEntry(alias);
            } catch (KeyStoreException | OMKeyManagerException e) {
                Log.w(TAG, "unable to migrate keyPair to AndroidKeyStore from old keystore.", e);
            }

        }
    }

    /**
     * Retrieves the key pair corresponding to the uid
     *
     * @param  uid
     * @return the retrieved key pair.
     * @throws OMMobileSecurityException if there is an error retrieving key pair.
     */
    public KeyPair getKeyPair(String uid) throws OMMobileSecurityException {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return retrieveKeyPair(keyStore, uid);
        } else {
            // Migrating first lets keys created before API 23 be found in AndroidKeyStore.
            migrateKeyPair(uid);
            return retrieveKeyPair(androidKeyStore, uid);
        }
    }
}
