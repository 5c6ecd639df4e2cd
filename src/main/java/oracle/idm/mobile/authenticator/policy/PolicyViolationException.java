/*
 * Checked exception with only a detail message; callers must catch or declare it.
 */
package oracle.idm.mobile.authenticator.policy;

public class PolicyViolationException
        extends Exception {

    private static final long serialVersionUID = -4240736422070409112L;

    public PolicyViolationException(String detailMessage) {
        super(detailMessage);
    }
}
