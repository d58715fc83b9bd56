/*
 * One-method callback with no arguments and no result, named for finishing.
 */
package listeners;

public interface OnFinishCallback {
    void onFinish();
}
