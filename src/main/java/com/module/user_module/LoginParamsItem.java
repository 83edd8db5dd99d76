package com.module.user_module;

/**
 * The saved login: an account and password, or a third-party id (unionid with its thirdType).
 */
public class LoginParamsItem {
    public String userAccount;
    public String userPassword;
    public int userType;
    public String unionid;
    public String thirdType;
}
