package oracle.idm.mobile.crypto;

/**
 * A failure of a cryptographic operation, wrapping the JCA exception behind it.
 */
public class CryptoException extends Exception {
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
