/*
 * Hosts the reset steps as a fragment filling the content area, starting with
 * RegisterVerificationCodeFragment given 0.
 */
package com.module.user_module.xt_login;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * Password reset by SMS code; the result holds the phone as account, and the new password.
 */
public class FindPwdActivity extends FragmentActivity {
    private HashMap<String, Object> phoneParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the shown fragment itself, so adding it
        // again would reset the user to a fresh first step.
        if (savedInstanceState == null) {
            replaceFragment();
        }
    }

    public void setPhoneParams(HashMap<String, Object> phoneParams) {
        // Held only in this instance, not in saved state, so it is gone after recreation.
        this.phoneParams = phoneParams;
    }

    public void replaceFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, RegisterVerificationCodeFragment.newInstance(0))
                .commit();
    }
}
