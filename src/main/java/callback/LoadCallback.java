package callback;

/**
 * Outcome of one backend call: onSuccess or onFailure/onError, then onFinish. shouldCache tells
 * whether a failed report is kept for resend.
 */
public interface LoadCallback<T> {
    void onSuccess(T data);

    void onFailure();

    void onError(Throwable throwable);

    /**
     * Follows either outcome, so cleanup placed here runs after success and failure alike.
     */
    void onFinish();

    boolean shouldCache();
}
