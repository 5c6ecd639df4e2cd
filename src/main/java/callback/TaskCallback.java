package callback;

/**
 * Callback of a background task.
 *
 * @param <R> the type of the task's result
 * @param <P> the type of the progress values the task reports
 */
public interface TaskCallback<R, P> {

    void onTaskStarted();

    void onTaskResult(P progress);

    /**
     * Called once the task has finished; exception is null on success.
     */
    void onTaskComplete(R result, Exception exception);
}
