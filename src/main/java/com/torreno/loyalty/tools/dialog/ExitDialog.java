package com.torreno.loyalty.tools.dialog;

import android.app.AlertDialog;
import android.content.Context;

import listeners.OnFinishCallback;

/**
 * Tells that the service is not offered in this region; closing it calls the callback's onFinish.
 */
public class ExitDialog extends AlertDialog {
    private OnFinishCallback callback;

    public ExitDialog(Context context) {
        super(context);
        setMessage("Woof is not available in your region.");
        // Not cancelable, so back and outside taps cannot close it; Exit is the only way out.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "Exit", (dialog, which) -> {
            // With no callback set, Exit only closes the dialog.
            if (callback != null) {
                callback.onFinish();
            }
        });
    }

    public void setCallback(OnFinishCallback callback) {
        this.callback = callback;
    }
}
