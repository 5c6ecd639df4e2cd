package oracle.idm.mobile.auth.local;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;

/**
 * A failure of the local authentication manager or one of its authenticators.
 */
public class OMAuthenticationManagerException extends OMMobileSecurityException {
    public OMAuthenticationManagerException(OMErrorCode error, String message) {
        super(error, message);
    }
}
