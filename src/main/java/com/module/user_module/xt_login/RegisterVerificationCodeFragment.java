/*
 * Collects a phone number, an image captcha, an SMS code and a new password, then either activates
 * an account (type 1) or resets a password (any other type). Creating the view fires the captcha
 * request. Every server response arrives in taskFinished, which stores the captcha uuid where the
 * send-code click later reads it. A successful send-code reply sets isGetVerificationCode and
 * starts a 60-second countdown, and the next-step click checks that flag. Activation or reset
 * success hands the account and password back to the calling activity and finishes it.
 */
package com.module.user_module.xt_login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.base.BaseFragment;
import com.common.http.DataLoader;
import com.common.http.TaskType;
import com.common.util.Utils;
import com.zc.gdej.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 类描述：找回密码验证手机号
 */
public class RegisterVerificationCodeFragment extends BaseFragment {

    /**
     * Serves both as the send-code button and as the countdown display; countTimer disables it and
     * rewrites its text.
     */
    private TextView mTvVerificationCode;
    private EditText mEtPhoneNum;
    private EditText mEtVerificationCode, imageCode_et;
    private EditText et_pwd, et_confirm_pwd;
    private ImageView imageCode_iv;
    private Button mBtnNextStep;
    //图形验证码的唯一标识码
    private String f_uuid;
    private Context mContext;

    /**
     * Non-null only while a countdown exists: onFinish sets it back to null, and onDestroy cancels
     * it and clears it.
     */
    private CountDownTimer countTimer;
    /**
     * True from a successful send-code response until the countdown finishes; the next-step click
     * refuses to submit while it is false.
     */
    private boolean isGetVerificationCode;

    /**
     * Both values are captured on the next-step click and read again in taskFinished for the reset
     * result and the forgot-password branch.
     */
    private String mVerificationCode;
    private String mPhone;

    /**
     * 1：激活账号，其他：重置密码
     */
    private int mType = 0;

    /**
     * The type travels in the arguments Bundle so initData can read it back after the fragment is
     * created.
     */
    public static RegisterVerificationCodeFragment newInstance(int type) {
        RegisterVerificationCodeFragment fragment = new RegisterVerificationCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the Toast calls in the click listener and in taskFinished.
        mContext = getActivity();
        View view = inflater.inflate(R.layout.fragment_xt_register_verification_code, container, false);

        // initView runs first because it looks up mBtnNextStep and the password fields, which
        // initData then changes.
        initView(view);
        initData();

        return view;
    }

    /**
     * Cancelling stops further onTick and onFinish calls, which would otherwise touch this
     * fragment's views and resources after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
    }

    private void initView(View view) {
        imageCode_iv = view.findViewById(R.id.img_authcode);
        imageCode_et = view.findViewById(R.id.edt_image_authcode);
        mEtPhoneNum = view.findViewById(R.id.et_phone);
        mEtVerificationCode = view.findViewById(R.id.et_verification_code);
        mTvVerificationCode = view.findViewById(R.id.tv_verification_code);
        et_pwd = view.findViewById(R.id.et_pwd);
        et_confirm_pwd = view.findViewById(R.id.et_confirm_pwd);
        mBtnNextStep = view.findViewById(R.id.btn_next_step);

        mTvVerificationCode.setOnClickListener(mViewOnClickListener);
        mBtnNextStep.setOnClickListener(mViewOnClickListener);
        imageCode_iv.setOnClickListener(mViewOnClickListener);

        // Requests the captcha as soon as the views exist; the image and uuid are applied in
        // taskFinished.
        refreshIamgeCode();
    }

    private void initData() {
        // getInt returns 0 when the key is absent, so a fragment built without newInstance stays
        // in reset mode.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getInt("type");
        }
        // Both flows set a password, so both fields are shown in either mode.
        et_pwd.setVisibility(View.VISIBLE);
        et_confirm_pwd.setVisibility(View.VISIBLE);
        if (mType == 1) {
            mBtnNextStep.setText("激活账号");
        } else {
            mBtnNextStep.setText("重置密码");
        }
    }

    /**
     * Sends no parameters; the JSON reply carries a uuid and a base64 image in "data".
     */
    private void refreshIamgeCode() {
        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_TY_GetImgVerifyCode, null, this);
    }

    /**
     * Copies the trimmed phone and SMS code into RegisterActivity's parameters and switches it to
     * fragment 2. It is reached from the TaskOrMethod_CheckvaildCode result and needs a
     * RegisterActivity host, or the cast throws ClassCastException.
     */
    private void phoneCheckSucceed() {
        String phoneNumber = mEtPhoneNum.getText().toString().trim();
        String verificationCode = mEtVerificationCode.getText().toString().trim();

        RegisterActivity registerActivity = (RegisterActivity) getActivity();
        registerActivity.addRegisterParams("mobile", phoneNumber);
        registerActivity.addRegisterParams("validCode", verificationCode);
        registerActivity.replaceFragment(2);
    }

    private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_verification_code: {
                    String phoneNum = mEtPhoneNum.getText().toString().trim();
                    if (TextUtils.isEmpty(phoneNum)) {
                        Toast.makeText(mContext, getString(R.string.input_phone_num), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Accepts exactly 11 characters starting with '1', so "13800000000" passes
                    // while "23800000000" or a 10-character entry fails; the other characters are
                    // not checked.
                    if (phoneNum.length() != 11 || !Character.toString(phoneNum.charAt(0)).equals("1")) {
                        Toast.makeText(mContext, getString(R.string.input_legal_phone_num), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String imageCode = imageCode_et.getText().toString().trim();
                    if (TextUtils.isEmpty(imageCode)) {
                        Toast.makeText(mContext, R.string.registerpage_authcode_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("mobile", phoneNum);
                    params.put("imgVerifyCode", imageCode);
                    // The uuid is read from the same place taskFinished stored it for this mode,
                    // which pairs the typed image code with the image that was shown.
                    if (mType == 1) {
                        params.put("uuid", ((RegisterActivity) getActivity()).getRegisterParams().get("uuid"));
                    } else {
                        params.put("uuid", f_uuid);
                    }
                    DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_TY_SendPhoneVerifyCode, params, RegisterVerificationCodeFragment.this);
                    break;
                }
                // Tapping the image fetches a fresh captcha and a new uuid.
                case R.id.img_authcode: {
                    refreshIamgeCode();
                }
                break;
                case R.id.btn_next_step:
                    // Checks run in order: phone present, phone format, image code, code sent,
                    // code typed, password rule, confirmation match. The first failure shows a
                    // toast and returns.
                    mPhone = mEtPhoneNum.getText().toString().trim();
                    if (TextUtils.isEmpty(mPhone)) {
                        Toast.makeText(mContext, getString(R.string.input_phone_num), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (mPhone.length() != 11 || !Character.toString(mPhone.charAt(0)).equals("1")) {
                        Toast.makeText(mContext, getString(R.string.input_legal_phone_num), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(imageCode_et.getText().toString().trim())) {
                        Toast.makeText(mContext, R.string.registerpage_authcode_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mVerificationCode = mEtVerificationCode.getText().toString().trim();
                    // The send check comes before the content check, so a code typed without
                    // sending, or after the countdown has ended, is rejected with the prompt to
                    // get a code.
                    if (!isGetVerificationCode) {
                        Toast.makeText(mContext, getString(R.string.passwordauthcode_hint12), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    if (TextUtils.isEmpty(mVerificationCode)) {
                        Toast.makeText(mContext, getString(R.string.passwordauthcode_hint2), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Utils.isPwdAvailable receives the untrimmed text, so spaces count toward
                    // whatever rule it applies.
                    if (!Utils.isPwdAvailable(et_pwd.getText().toString())) {
                        Toast.makeText(mContext, getString(R.string.password_tips), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!et_confirm_pwd.getText().toString().equals(et_pwd.getText().toString())) {
                        Toast.makeText(mContext, getString(R.string.passwordreset_hint6), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Activation sends "password" along with the verifyId stored in
                    // RegisterActivity. Reset sends "newPassword". Both pass the confirmation text
                    // through Utils.encryptionPassword, and that text equals the first field once
                    // the check above passes.
                    if (mType == 1) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("verifyId", ((RegisterActivity) getActivity()).getRegisterParams().get("verifyId"));
                        params.put("mobile", mPhone);
                        params.put("password", Utils.encryptionPassword(et_confirm_pwd.getText().toString()));
                        params.put("phoneVerifyCode", mVerificationCode);
                        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_TY_Activation, params, RegisterVerificationCodeFragment.this);
                    } else {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("mobile", mPhone);
                        params.put("newPassword", Utils.encryptionPassword(et_confirm_pwd.getText().toString()));
                        params.put("phoneVerifyCode", mVerificationCode);
                        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_TY_ResetPassword, params, RegisterVerificationCodeFragment.this);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With 60, this runs 60000 ms with 1000 ms ticks. If a timer already exists it is cancelled
     * and restarted with its original duration, so the seconds argument only applies when a new
     * timer is created.
     */
    private void countTimer(int seconds) {
        if (countTimer == null) {
            countTimer = new CountDownTimer(seconds * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Disabled on every tick, so the send button cannot be pressed again during
                    // the countdown. A tick at 59400 ms shows "59s".
                    mTvVerificationCode.setEnabled(false);
                    mTvVerificationCode.setText(millisUntilFinished / 1000 + "s");
                }

                @Override
                public void onFinish() {
                    // Clearing the flag means the next-step click needs a new send before it will
                    // submit.
                    isGetVerificationCode = false;
                    countTimer = null;
                    mTvVerificationCode.setEnabled(true);
                    mTvVerificationCode.setText(getResources().getString(R.string.passwordauthcode_hint1));

                    // When the countdown ends, the typed image code is cleared and a new image is
                    // requested with its uuid, which the next send-code request carries.
                    imageCode_et.setText("");
                    refreshIamgeCode();
                }
            };
        } else {
            countTimer.cancel();
        }
        countTimer.start();
    }

    @Override
    public void taskStarted(TaskType type) {
        // Every task shows the progress dialog, and taskFinished removes it.
        showDialogCustom();
    }

    @Override
    public void taskFinished(TaskType type, Object result, boolean isRecent) {
        // Any Error result, whatever the task, refreshes the captcha and shows the error message,
        // so the user retries against a new image.
        removeDialogCustom();
        if (result instanceof Error) {
            refreshIamgeCode();
            Toast.makeText(mContext, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
        } else if (result instanceof JSONObject) {
            // Only the reset and activation branches fill this intent.
            Intent intent = new Intent();
            switch (type) {
                case TaskOrMethod_TY_GetImgVerifyCode:
                    JSONObject jsonObject = (JSONObject) result;
                    String uuid = jsonObject.optString("uuid");
                    String data = jsonObject.optString("data");
                    // The base64 text is decoded to bytes and then to a Bitmap. The uuid is saved
                    // in RegisterActivity for type 1, otherwise in f_uuid.
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    imageCode_iv.setImageBitmap(bitmap);
                    if (mType == 1) {
                        ((RegisterActivity) getActivity()).addRegisterParams("uuid", uuid);
                    } else {
                        f_uuid = uuid;
                    }
                    break;
                case TaskOrMethod_TY_ResetPassword:
                    Toast.makeText(mContext, "密码重置成功", Toast.LENGTH_SHORT).show();
                    // The caller receives the phone as the account and the unencrypted
                    // confirmation password.
                    intent.putExtra("account", mPhone);
                    intent.putExtra("password", et_confirm_pwd.getText().toString());
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                    break;
                case TaskOrMethod_TY_Activation:
                    Toast.makeText(mContext, "激活成功", Toast.LENGTH_SHORT).show();
                    // For activation, the account comes from RegisterActivity's stored "account"
                    // parameter rather than from the typed phone.
                    intent.putExtra("account", (String) ((RegisterActivity) getActivity()).getRegisterParams().get("account"));
                    intent.putExtra("password", et_confirm_pwd.getText().toString());
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                    break;
                case TaskOrMethod_TY_SendPhoneVerifyCode://发送手机验证码成功
                case TaskOrMethod_UserSendPhoneCode://发送验证码成功
                    // Both send-code task types share this success path: set the flag, confirm by
                    // toast, start the 60-second countdown.
                    isGetVerificationCode = true;
                    Toast.makeText(mContext, R.string.register_send_code_finish, Toast.LENGTH_SHORT).show();
                    countTimer(60);
                    break;
                case TaskOrMethod_ValidateMobile:
                case TaskOrMethod_ValidateMobileBinding:
                    JSONObject json = (JSONObject) result;
                    // "isBing" equal to 1 means bound. Type 1 sends a code only for an unbound
                    // phone, and other types only for a bound one. The code-type argument is "1"
                    // for type 1, otherwise "3".
                    boolean isBind = json.optInt("isBing") == 1;
                    if (isBind) {
                        if (mType == 1) {
                            Toast.makeText(mContext, "手机号已被绑定", Toast.LENGTH_SHORT).show();
                        } else {
                            //发送验证码
                            String imageCode = imageCode_et.getText().toString().trim();
                            String phone = mEtPhoneNum.getText().toString().trim();
                            DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_UserSendPhoneCode, DataLoader.getInstance().getUserSendPhoneCodeParams(imageCode, phone, mType == 1 ? "1" : "3"), RegisterVerificationCodeFragment.this);
                        }
                    } else {
                        if (mType == 1) {
                            //发送验证码
                            String imageCode = imageCode_et.getText().toString().trim();
                            String phone = mEtPhoneNum.getText().toString().trim();
                            DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_UserSendPhoneCode, DataLoader.getInstance().getUserSendPhoneCodeParams(imageCode, phone, mType == 1 ? "1" : "3"), RegisterVerificationCodeFragment.this);
                        } else {
                            Toast.makeText(mContext, "手机号未绑定账号，请前去激活", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // A successful code check continues registration through phoneCheckSucceed.
                case TaskOrMethod_CheckvaildCode:
                    phoneCheckSucceed();
                    break;
                // Needs a FindPwdActivity host. It passes the mobile and code captured at the
                // next-step click, then switches that activity's fragment.
                case TaskOrMethod_CheckCodeByForgotPassword:
                    FindPwdActivity findPwdActivity = (FindPwdActivity) getActivity();
                    HashMap<String, Object> phoneParams = new HashMap<>();
                    phoneParams.put("mobile", mPhone);
                    phoneParams.put("code", mVerificationCode);
                    findPwdActivity.setPhoneParams(phoneParams);
                    findPwdActivity.replaceFragment();
                    break;
            }
        }
    }

    /**
     * A cancelled task changes nothing here, and flags and timers stay as they were.
     */
    @Override
    public void taskIsCanceled(TaskType type) {

    }
}
