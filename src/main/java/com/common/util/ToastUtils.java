/*
 * Shows a short toast on the context that Utils.init stored, so call that first.
 */
package com.common.util;

import android.widget.Toast;

public class ToastUtils {
    public static void showShort(String message) {
        Toast.makeText(Utils.context, message, Toast.LENGTH_SHORT).show();
    }
}
