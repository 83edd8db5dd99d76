/*
 * Drives account activation in RegisterActivity and password reset in FindPwdActivity through
 * their form fields and buttons, reading the image and SMS codes the backend recorded. sendSmsCode
 * waits until the activity has loaded an image, then enters the phone and that image's code,
 * presses send and returns the SMS code sent to that phone. submit fills the SMS code and one
 * password into both password fields and presses next. Each successful flow is confirmed by a real
 * login request with the new password.
 */
package com.module.user_module.xt_login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.http.TaskType;
import com.common.util.MD5;
import com.elmevia.AppTestBase;
import com.zc.gdej.R;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Account activation and password reset through RegisterVerificationCodeFragment.
 */
public class AccountTest extends AppTestBase {
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the phone and the image code of the newest image, and asks for the SMS code. */
    private static String sendSmsCode(Activity activity, String mobile) throws InterruptedException {
        // Waits until the backend has issued an image code for the newest uuid, that is, until the
        // activity has loaded the image.
        waitFor(() -> backend.lastUuid != null && backend.imageCodes.containsKey(backend.lastUuid));
        type(activity, R.id.et_phone, mobile);
        type(activity, R.id.edt_image_authcode, backend.imageCodes.get(backend.lastUuid));
        click(activity, R.id.tv_verification_code);
        waitForToast(activity.getString(R.string.register_send_code_finish));
        // Returns the SMS code the backend stored for this phone number.
        return backend.smsCodes.get(mobile);
    }

    private static void submit(Activity activity, String smsCode, String password) {
        type(activity, R.id.et_verification_code, smsCode);
        type(activity, R.id.et_pwd, password);
        type(activity, R.id.et_confirm_pwd, password);
        click(activity, R.id.btn_next_step);
    }

    private static boolean logsIn(String account, String password) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", account);
        // The password is sent as its MD5, as the login screen does; a JSONObject answer counts as
        // a successful login.
        params.put("password", MD5.getStringMD5String(password));
        return run(TaskType.TaskOrMethod_TY_Login, params) instanceof JSONObject;
    }

    @Test
    public void activationSendsTheSmsCodeForTheImageAndActivates() throws Exception {
        // The account and verifyId extras put RegisterActivity into activation for that account.
        Intent start = new Intent().putExtra("account", "wangfang").putExtra("verifyId", "V1003");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
        waitFor(() -> activity.getRegisterParams().get("uuid") != null);
        String firstUuid = (String) activity.getRegisterParams().get("uuid");
        // With no phone number entered, send only shows a toast.
        click(activity, R.id.tv_verification_code);
        assertEquals(activity.getString(R.string.input_phone_num), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.et_phone, "13700137003");
        // A wrong image code gets an error toast and makes the activity fetch a new image under a
        // new uuid.
        type(activity, R.id.edt_image_authcode, "wrong");
        click(activity, R.id.tv_verification_code);
        waitForToast("图形验证码错误");
        waitFor(() -> !firstUuid.equals(activity.getRegisterParams().get("uuid")));

        String smsCode = sendSmsCode(activity, "13700137003");
        assertEquals(backend.lastUuid, activity.getRegisterParams().get("uuid"));
        submit(activity, smsCode, "wf2024ok");
        waitFor(activity::isFinishing);
        assertEquals("激活成功", ShadowToast.getTextOfLatestToast());
        // The result intent hands the account and new password back to the caller.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("wangfang", result.getStringExtra("account"));
        assertEquals("wf2024ok", result.getStringExtra("password"));
        assertTrue(logsIn("wangfang", "wf2024ok"));
    }

    @Test
    public void resetChecksThePasswordsThenSetsTheNewOne() throws Exception {
        FindPwdActivity activity = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        String smsCode = sendSmsCode(activity, "13900139002");
        // A short password and, below, mismatched passwords are rejected with a toast straight
        // away, with no waiting for a request.
        submit(activity, smsCode, "short");
        assertEquals(activity.getString(R.string.password_tips), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_pwd, "lina2024");
        type(activity, R.id.et_confirm_pwd, "lina2025");
        click(activity, R.id.btn_next_step);
        assertEquals(activity.getString(R.string.passwordreset_hint6), ShadowToast.getTextOfLatestToast());

        submit(activity, smsCode, "lina2024");
        waitFor(activity::isFinishing);
        // For a reset, the account returned is the phone number.
        assertEquals("13900139002", shadowOf(activity).getResultIntent().getStringExtra("account"));
        assertTrue(logsIn("13900139002", "lina2024"));
    }

    @Test
    public void countdownEndNeedsANewSmsCodeForANewImageAndUuid() throws Exception {
        FindPwdActivity activity = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        sendSmsCode(activity, "13800138001");
        ImageView image = activity.findViewById(R.id.img_authcode);
        Drawable before = image.getDrawable();
        // Sixty seconds of simulated time end the countdown: the send button shows its hint again,
        // the image code is cleared and a new image loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TextView send = activity.findViewById(R.id.tv_verification_code);
        assertEquals(activity.getString(R.string.passwordauthcode_hint1), send.getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.edt_image_authcode)).getText().toString());
        waitFor(() -> image.getDrawable() != before);
        // The new image's uuid has a code recorded at the backend.
        assertNotEquals(null, backend.imageCodes.get(backend.lastUuid));

        type(activity, R.id.edt_image_authcode, "1234");
        // After the countdown, a made-up SMS code is refused at once with passwordauthcode_hint12,
        // and a fresh SMS code can be requested with the new image.
        submit(activity, "123456", "abc12345");
        assertEquals(activity.getString(R.string.passwordauthcode_hint12), ShadowToast.getTextOfLatestToast());
        sendSmsCode(activity, "13800138001");
    }
}
