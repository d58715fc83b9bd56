/*
 * One-method callback with no arguments and no result, named for a selection.
 */
package listeners;

public interface OnVpnSelectedCallback {
    void onSelected();
}
