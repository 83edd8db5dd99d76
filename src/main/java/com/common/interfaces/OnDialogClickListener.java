/*
 * DialogUtils calls confirm on the positive button and cancel on the negative.
 */
package com.common.interfaces;

public interface OnDialogClickListener {
    void confirm();

    void cancel();
}
