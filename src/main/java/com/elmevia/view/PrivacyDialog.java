/*
 * An alert with agree and disagree buttons that report to one listener.
 */
package com.elmevia.view;

import android.app.AlertDialog;
import android.content.Context;

import com.zc.gdej.R;

/**
 * Asks for consent to the user agreement and privacy policy.
 */
public class PrivacyDialog extends AlertDialog {
    public interface OnConfirmListener {
        void onConfirm();

        void onDisagree();
    }

    private OnConfirmListener listener;

    public PrivacyDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.privacy_content));
        // Back presses and outside touches do nothing, so the user has to pick a button.
        setCancelable(false);
        // Both buttons call the listener, so setOnConfirmListener must be called before the dialog
        // is shown.
        setButton(BUTTON_POSITIVE, context.getString(R.string.privacy_agree), (dialog, which) -> listener.onConfirm());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.privacy_disagree), (dialog, which) -> listener.onDisagree());
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}
