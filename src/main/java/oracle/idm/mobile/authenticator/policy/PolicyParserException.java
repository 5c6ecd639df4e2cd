/*
 * Unchecked exception holding a message and its underlying cause.
 */
package oracle.idm.mobile.authenticator.policy;

public class PolicyParserException
        extends RuntimeException {

    public PolicyParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
