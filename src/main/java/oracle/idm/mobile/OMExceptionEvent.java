package oracle.idm.mobile;

import java.io.Serializable;

/**
 * What went on when an {@link OMMobileSecurityException} was raised, such as an untrusted server
 * certificate.
 */
public class OMExceptionEvent implements Serializable {
}
