package oracle.idm.mobile.crypto;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;

/**
 * A failure of {@link SecureStorage} to store or read a value.
 */
public class OMSecureStorageException extends OMMobileSecurityException {
    public OMSecureStorageException(OMErrorCode error, Throwable cause) {
        super(error, cause);
    }
}
