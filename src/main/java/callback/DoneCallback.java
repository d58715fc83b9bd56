/*
 * One-method listener; implementers put their completion action in onDone.
 */
package callback;

public interface DoneCallback {
    void onDone();
}
