/*
 * Confirmation dialog with two buttons: Switch runs the callback given through setCallback, if
 * any, and Cancel dismisses.
 */
package com.torreno.loyalty.tools.dialog;

import android.app.AlertDialog;
import android.content.Context;

import listeners.OnVpnSelectedCallback;

/**
 * Asks before switching servers while connected; confirming calls the callback's onSelected.
 */
public class ConfirmDialog extends AlertDialog {
    private OnVpnSelectedCallback callback;

    public ConfirmDialog(Context context) {
        super(context);
        setMessage("Switching servers ends the current connection. Switch?");
        setButton(BUTTON_POSITIVE, "Switch", (dialog, which) -> {
            // The callback may be unset when the dialog is shown; then Switch only closes the
            // dialog.
            if (callback != null) {
                callback.onSelected();
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (dialog, which) -> dismiss());
    }

    public void setCallback(OnVpnSelectedCallback callback) {
        this.callback = callback;
    }
}
