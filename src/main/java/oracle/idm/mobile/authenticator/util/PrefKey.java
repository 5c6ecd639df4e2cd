package oracle.idm.mobile.authenticator.util;

/**
 * Keys of the app's shared preferences; the name of each constant is the key.
 */
public enum PrefKey {
    ACCOUNT_DELETE_COUNT_MAP
}
