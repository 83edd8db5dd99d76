/*
 * Builds and shows an AlertDialog from a DialogEntity, routing the positive button to the
 * listener's confirm and the negative button to its cancel.
 */
package com.common.util;

import android.app.AlertDialog;

import com.common.entity.DialogEntity;

public class DialogUtils {
    public static void show(DialogEntity entity) {
        new AlertDialog.Builder(entity.context)
                .setMessage(entity.message)
                .setCancelable(entity.outSideCancelable)
                .setPositiveButton(entity.confirmStr, (dialog, which) -> entity.listener.confirm())
                .setNegativeButton(entity.cancleStr, (dialog, which) -> entity.listener.cancel())
                .show();
    }
}
