/*
 * Wraps an existing OMMobileSecurityException in a distinct type, keeping its error, exception
 * event and cause.
 */
package oracle.idm.mobile.authenticator.configuration;

import oracle.idm.mobile.OMMobileSecurityException;

public class PushChannelEnableRequestFailedException extends OMMobileSecurityException {

    public PushChannelEnableRequestFailedException(OMMobileSecurityException omme) {
        super(omme.getError(),omme.getExceptionEvent(),omme.getCause());
    }
}
