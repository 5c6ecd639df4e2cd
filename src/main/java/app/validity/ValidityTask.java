package app.validity;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down the OTP validity periods on the main looper: a tick every second, and an expiry at
 * the start (so the current code is made at once) and at the end of each period (periods start at
 * multiples of the period since the epoch, as TOTP's). It runs on into the following periods until
 * stopped.
 */
public class ValidityTask implements Runnable {

    private static final long TICK_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long periodMillis;
    private ValidityCallback callback;
    private long period;
    private boolean running;

    public ValidityTask(long periodSeconds) {
        this.periodMillis = Math.max(1, periodSeconds) * 1000;
    }

    public void setCallback(ValidityCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (!running) {
            running = true;
            period = -1;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        if (running && now / periodMillis != period) {
            period = now / periodMillis;
            if (callback != null) {
                callback.onExpired();
            }
        }
        long remaining = periodMillis - now % periodMillis;
        if (running && callback != null) {
            callback.onTick(remaining);
        }
        // A callback may have stopped the task.
        if (running) {
            handler.postDelayed(this, Math.min(TICK_MILLIS, remaining));
        }
    }
}
