package app.validity;

/**
 * Receives the countdown of the current OTP validity period, on the main thread.
 */
public interface ValidityCallback {

    /**
     * @param remainingMillis the time left in the current period
     */
    void onTick(long remainingMillis);

    /**
     * The period has ended and a new one has started.
     */
    void onExpired();
}
