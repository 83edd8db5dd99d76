/*
 * Keeps one parameter map for the activation steps, seeded from the intent extras. Each step is
 * shown as a RegisterVerificationCodeFragment filling the content area, starting with type 1.
 */
package com.module.user_module.xt_login;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * Account activation. The caller hands in "account" and "verifyId"; the result holds account and password.
 */
public class RegisterActivity extends FragmentActivity {
    private final HashMap<String, Object> registerParams = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, recreation included; a missing extra is stored as null.
        addRegisterParams("account", getIntent().getStringExtra("account"));
        addRegisterParams("verifyId", getIntent().getStringExtra("verifyId"));
        if (savedInstanceState == null) {
            replaceFragment(1);
        }
    }

    public HashMap<String, Object> getRegisterParams() {
        // Hands out the activity's own map, so changes made by callers are seen by every later
        // reader.
        return registerParams;
    }

    public void addRegisterParams(String key, Object value) {
        // A repeated key overwrites the earlier value.
        registerParams.put(key, value);
    }

    public void replaceFragment(int type) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, RegisterVerificationCodeFragment.newInstance(type))
                .commit();
    }
}
