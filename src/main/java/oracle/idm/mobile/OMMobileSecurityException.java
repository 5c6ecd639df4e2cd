package oracle.idm.mobile;

/**
 * The checked exception of the identity SDK: an {@link OMErrorCode}, an optional message that
 * replaces the code's own, and an optional event that tells what went on.
 */
public class OMMobileSecurityException extends Exception {
    private final OMErrorCode error;
    private final OMExceptionEvent exceptionEvent;

    public OMMobileSecurityException(OMErrorCode error) {
        this(error, error.getErrorMessage());
    }

    public OMMobileSecurityException(OMErrorCode error, String message) {
        super(message);
        this.error = error;
        this.exceptionEvent = null;
    }

    public OMMobileSecurityException(OMErrorCode error, Throwable cause) {
        this(error, null, cause);
    }

    public OMMobileSecurityException(OMErrorCode error, OMExceptionEvent exceptionEvent, Throwable cause) {
        super(error.getErrorMessage(), cause);
        this.error = error;
        this.exceptionEvent = exceptionEvent;
    }

    public OMErrorCode getError() {
        return error;
    }

    public String getErrorCode() {
        return error.getErrorCode();
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public OMExceptionEvent getExceptionEvent() {
        return exceptionEvent;
    }
}
