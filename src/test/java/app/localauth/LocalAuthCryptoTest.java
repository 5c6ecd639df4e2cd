/*
 * Checks under Robolectric that secrets encrypted by LocalAuthCrypto stay readable through the
 * app's lock changes. Each test encrypts a secret with no lock, then sets a PIN the way setPin
 * does. restart() simulates a new process by wrapping the same application, so stored preferences
 * and keys carry over. After a restart under a PIN or fingerprint lock, decryption must fail until
 * the matching authenticator succeeds. The second test also changes the PIN, adds fingerprint
 * unlock, and then turns both locks off, handing the key back to the default authenticator.
 */
package app.localauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import keystore.AndroidKeyStoreProvider;
import oracle.idm.mobile.auth.local.AuthData;
import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMDefaultAuthenticator;
import oracle.idm.mobile.auth.local.OMFingerprintAuthenticator;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.authenticator.pin.AppLockType;
import applock.AppSession;

@RunWith(RobolectricTestRunner.class)
public class LocalAuthCryptoTest {
    /**
     * The IDs under which the tests register, enable and look up the PIN and fingerprint
     * authenticators.
     */
    private static final String PIN_ID = "__default_pin_authenticator";
    private static final String FINGERPRINT_ID = "__default_fingerprint_authenticator";
    /**
     * The plain text to protect. The tests only compare it before and after encryption.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the key store provider installed and no app lock.
        AndroidKeyStoreProvider.install(app);
        AppSession.getInstance().setLockType(AppLockType.NONE);
    }

    /** The same app data seen by a new process: the SDK starts from what it stored. */
    private static Context restart(Context app) {
        AndroidKeyStoreProvider.install(app);
        // The wrapper shares the application's files and preferences but is a new Context object.
        // Its getApplicationContext returns the wrapper itself instead of the original
        // application.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** As PinSetupActivity sets a PIN. */
    private OMPinAuthenticator setPin(String pin) throws Exception {
        OMAuthenticationManager manager = OMAuthenticationManager.getInstance(app);
        // The PIN authenticator is registered, enabled and initialized before the default
        // authenticator is set up.
        manager.registerAuthenticator(PIN_ID, OMPinAuthenticator.class);
        manager.enableAuthenticator(PIN_ID);
        LocalAuthenticator pinAuthenticator = manager.getAuthenticator(PIN_ID);
        pinAuthenticator.initialize(app, PIN_ID, null);
        OMDefaultAuthenticator defaultAuthenticator = LocalAuthCrypto.registerDefaultAuthenticator(app);
        LocalAuthCrypto.ensureLocalAuth(app, defaultAuthenticator);
        // The PIN authenticator takes over the default authenticator's key before the PIN is set.
        // This is why a secret encrypted before the PIN still decrypts afterwards, as the first
        // test checks.
        pinAuthenticator.setKey(defaultAuthenticator.getKey());
        pinAuthenticator.setAuthData(new AuthData(pin));
        // Authenticating with the new PIN must succeed before the default authenticator commits.
        assertTrue(pinAuthenticator.authenticate(new AuthData(pin)));
        defaultAuthenticator.commit();
        // The session now records a PIN lock, as the app would after setup.
        AppSession.getInstance().setLockType(AppLockType.PIN);
        return (OMPinAuthenticator) pinAuthenticator;
    }

    @Test
    public void secretsAreReadBackAndAfterAPinOnlyOnceItIsEntered() throws Exception {
        // No lock is set yet, so the secret is encrypted under the default authenticator. The
        // result must differ from the plain text.
        String stored = new LocalAuthCrypto(app).encryptForUser(SECRET);
        assertNotEquals(SECRET, stored);
        // Without a lock, a restarted context reads the secret with no authentication.
        assertEquals(SECRET, new LocalAuthCrypto(restart(app)).decryptForUser(stored));

        setPin("1234");
        // In the same process the PIN has just been entered, so the secret is still readable.
        assertEquals(SECRET, new LocalAuthCrypto(app).decryptForUser(stored));

        Context restarted = restart(app);
        try {
            // After a restart under a PIN lock, reading before authenticating throws
            // OMAuthenticationManagerException.
            new LocalAuthCrypto(restarted).decryptForUser(stored);
            fail("read without the PIN");
        } catch (OMAuthenticationManagerException expected) {
        }
        // A wrong PIN is refused. The right PIN then unlocks the data for the next read.
        assertFalse(LocalAuthCrypto.getPinAuthenticator(restarted).authenticate(new AuthData("4321")));
        assertTrue(LocalAuthCrypto.getPinAuthenticator(restarted).authenticate(new AuthData("1234")));
        assertEquals(SECRET, new LocalAuthCrypto(restarted).decryptForUser(stored));
    }

    @Test
    public void pinIsVerifiedChangedAndDisabledAndFingerprintUnlocksWithIt() throws Exception {
        String stored = new LocalAuthCrypto(app).encryptForUser(SECRET);
        OMPinAuthenticator pin = setPin("1234");
        assertFalse(pin.authenticate(new AuthData("0000")));
        try {
            // Changing the PIN needs the current one. A wrong current PIN throws and leaves 1234
            // in place.
            pin.changeAuthData(new AuthData("0000"), new AuthData("5678"));
            fail("changed with a wrong PIN");
        } catch (OMAuthenticationManagerException expected) {
        }
        pin.changeAuthData(new AuthData("1234"), new AuthData("5678"));
        // After the change, only 5678 passes.
        assertFalse(pin.authenticate(new AuthData("1234")));
        assertTrue(pin.authenticate(new AuthData("5678")));

        // fingerprint on top of the PIN, as PinInputActivity enables it
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // The shadow reports fingerprint hardware with one enrolled fingerprint, so the device
        // appears able to use fingerprint unlock.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        OMAuthenticationManager manager = OMAuthenticationManager.getInstance(app);
        manager.registerAuthenticator(FINGERPRINT_ID, OMFingerprintAuthenticator.class);
        manager.enableAuthenticator(FINGERPRINT_ID);
        OMFingerprintAuthenticator fingerprint = LocalAuthCrypto.getFingerprintAuthenticator(app);
        // The fingerprint authenticator is given the current PIN as its auth data.
        fingerprint.setAuthData(new AuthData("5678"));
        AppSession.getInstance().setLockType(AppLockType.FINGER_PRINT);

        Context restarted = restart(app);
        fingerprint = LocalAuthCrypto.getFingerprintAuthenticator(restarted);
        // After the restart the fingerprint authenticator starts out unauthenticated.
        // Authenticating with its own crypto object stands for a recognized touch, after which the
        // secret decrypts.
        assertFalse(fingerprint.isAuthenticated());
        assertTrue(fingerprint.authenticate(new AuthData(fingerprint.getFingerprintManagerCryptoObject())));
        assertEquals(SECRET, new LocalAuthCrypto(restarted).decryptForUser(stored));

        // PIN and fingerprint off: the key goes back to the default authenticator
        OMDefaultAuthenticator defaultAuthenticator = LocalAuthCrypto.registerDefaultAuthenticator(restarted);
        defaultAuthenticator.setKey(fingerprint.getKey());
        LocalAuthCrypto.ensureLocalAuth(restarted, defaultAuthenticator);
        OMAuthenticationManager.getInstance(restarted).disableAuthenticator(FINGERPRINT_ID);
        OMAuthenticationManager.getInstance(restarted).disableAuthenticator(PIN_ID);
        AppSession.getInstance().setLockType(AppLockType.NONE);
        assertFalse(OMAuthenticationManager.getInstance(restarted).getAuthenticator(PIN_ID).isEnabled());
        // After another restart with no lock, the secret reads without any authentication.
        assertEquals(SECRET, new LocalAuthCrypto(restart(app)).decryptForUser(stored));
    }
}
