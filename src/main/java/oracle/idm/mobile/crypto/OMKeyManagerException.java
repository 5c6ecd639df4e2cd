package oracle.idm.mobile.crypto;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;

/**
 * A failure while making, storing or reading keys.
 */
public class OMKeyManagerException extends OMMobileSecurityException {
    public OMKeyManagerException(OMErrorCode error, String message) {
        super(error, message);
    }
}
