/*
 * Each constant pairs a numeric string code with a default English message.
 * OMMobileSecurityException reads both and uses this message unless the caller supplies its own.
 */
package oracle.idm.mobile;

/**
 * The error codes of the identity SDK, each with its code and message.
 */
public enum OMErrorCode {
    /**
     * Codes are stored as strings and differ between constants. Nothing checks that they are
     * unique, so a new constant must take an unused code.
     */
    INTERNAL_ERROR("10001", "An internal error occurred."),
    INVALID_INPUT("10002", "The input is not valid."),
    UNABLE_TO_CONNECT_TO_SERVER("10003", "Unable to connect to the server."),
    UNABLE_OPEN_CONNECTION("10004", "Unable to open a connection to the server."),
    UNABLE_OPEN_SECURE_CONNECTION("10005", "Unable to open a secure connection to the server."),
    SERVER_RETURNED_ERROR("10006", "The server returned an error."),
    USERNAME_REQUIRED("10007", "The user name is required."),
    PASSWORD_REQUIRED("10008", "The password is required."),
    IDENTITY_DOMAIN_REQUIRED("10009", "The identity domain is required."),
    USERNAME_AND_IDENTITY_DOMAIN_REQUIRED("10010", "The user name and identity domain are required."),
    INVALID_CHALLENGE_INPUT_RESPONSE("10011", "The response to the challenge is not valid."),
    UN_PWD_INVALID("10012", "The user name or password is not valid."),
    MAX_RETRIES_REACHED("10013", "The maximum number of attempts was reached."),
    NO_FINGERPRINT_ENROLLED("10014", "No fingerprint is enrolled on this device.");

    private final String errorCode;
    private final String errorMessage;

    OMErrorCode(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the code as text, for example "10012" for UN_PWD_INVALID, which
     * OMMobileSecurityException.getErrorCode passes on.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
