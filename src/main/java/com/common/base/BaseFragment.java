/*
 * Gives fragments one loading dialog tied to the activity they are attached to. showDialogCustom
 * opens it and removeDialogCustom closes it, around requests whose progress arrives through the
 * TaskListener calls that subclasses implement.
 */
package com.common.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.common.http.TaskListener;

/**
 * A fragment that runs requests, with a loading dialog shown while one is under way.
 */
public abstract class BaseFragment extends Fragment implements TaskListener {
    protected Activity mActivity;
    private ProgressDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    public void showDialogCustom() {
        // Built on first use and then reused, so onAttach must have run before the first call.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(mActivity);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void removeDialogCustom() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
