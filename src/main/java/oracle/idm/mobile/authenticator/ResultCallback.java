/*
 * Reports an asynchronous result together with any exception raised.
 */
package oracle.idm.mobile.authenticator;

/**
 * Callback interface
 */
public interface ResultCallback<T> {
    public void onResult(T result, Exception exception);
}
