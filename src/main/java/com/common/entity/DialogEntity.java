/*
 * Carries the settings of a two-button message dialog that DialogUtils.show turns into an
 * AlertDialog. The Builder takes the context up front, and each setter fills one field.
 */
package com.common.entity;

import android.content.Context;

import com.common.interfaces.OnDialogClickListener;

public class DialogEntity {
    public Context context;
    public String message;
    public String confirmStr;
    public String cancleStr;
    /**
     * Passed to setCancelable, so by default a back press can dismiss the dialog without calling
     * either listener method.
     */
    public boolean outSideCancelable = true;
    public OnDialogClickListener listener;

    public static class Builder {
        private final DialogEntity entity = new DialogEntity();

        public Builder(Context context) {
            entity.context = context;
        }

        public Builder message(String message) {
            entity.message = message;
            return this;
        }

        public Builder confirmStr(String confirmStr) {
            entity.confirmStr = confirmStr;
            return this;
        }

        public Builder cancleStr(String cancleStr) {
            entity.cancleStr = cancleStr;
            return this;
        }

        public Builder outSideCancelable(boolean outSideCancelable) {
            entity.outSideCancelable = outSideCancelable;
            return this;
        }

        public Builder mOnDialogClickListener(OnDialogClickListener listener) {
            entity.listener = listener;
            return this;
        }

        public DialogEntity build() {
            // Returns the builder's one instance, so further setter calls on the same builder
            // still change it.
            return entity;
        }
    }
}
