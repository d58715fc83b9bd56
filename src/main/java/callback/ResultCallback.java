package callback;

/**
 * A LoadCallback that does nothing by default, so callers override only what they need. Failed
 * reports are kept for resend, as with no callback.
 */
public abstract class ResultCallback<T> implements LoadCallback<T> {
    @Override
    public void onSuccess(T data) {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public boolean shouldCache() {
        // Override with false when a failed report must not be kept for resend.
        return true;
    }
}
