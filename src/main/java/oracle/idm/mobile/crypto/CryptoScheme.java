package oracle.idm.mobile.crypto;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The hashing and cipher algorithms of the SDK, each with its JCA algorithm name.
 */
public enum CryptoScheme {
    SHA1("SHA-1"),
    SHA256("SHA-256"),
    SHA384("SHA-384"),
    SHA512("SHA-512"),
    AES("AES");

    private final String algorithmName;

    CryptoScheme(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    /**
     * Looks a scheme up by its name or algorithm name, in any case and with or without hyphens
     * ("sha256", "SHA-256"); null for null, empty or unknown text.
     */
    public static CryptoScheme getCryptoScheme(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String name = value.replace("-", "").toUpperCase(Locale.ROOT);
        for (CryptoScheme scheme : values()) {
            if (scheme.name().equals(name)) {
                return scheme;
            }
        }
        return null;
    }
}
