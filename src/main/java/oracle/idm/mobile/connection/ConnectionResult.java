package oracle.idm.mobile.connection;

/**
 * The answer to one HTTP request: status code and message, and the body (the error body when the
 * status is an error).
 */
public class ConnectionResult {
    private final int statusCode;
    private final String responseMessage;
    private final String responseString;

    public ConnectionResult(int statusCode, String responseMessage, String responseString) {
        this.statusCode = statusCode;
        this.responseMessage = responseMessage;
        this.responseString = responseString;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponseString() {
        return responseString;
    }

    public boolean isSuccess() {
        return statusCode / 100 == 2;
    }

    public boolean isServerError() {
        return statusCode / 100 == 5;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + statusCode + " " + responseMessage + ", " + responseString + "}";
    }
}
