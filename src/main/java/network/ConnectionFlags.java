package network;

/**
 * Bit flags for a connection request; callers OR them together.
 */
public final class ConnectionFlags {

    /** The request body is written (HttpURLConnection doOutput). */
    public static final int SEND_PAYLOAD = 1;

    /** The response is read (HttpURLConnection doInput). */
    public static final int RECEIVE_RESPONSE = 2;

    private ConnectionFlags() {
    }
}
