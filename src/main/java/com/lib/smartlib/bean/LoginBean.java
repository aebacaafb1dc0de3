/*
 * Mutable holder for one login request's account, password and device and software version
 * strings. Each field is read and written only through its own getter and setter, with no
 * validation. Every field starts null until set.
 */
package com.lib.smartlib.bean;

public class LoginBean {
    private String loginAccount;//登录账号
    private String loginPasswd;//登录密码
    private String mobileBrand;//手机型号
    private String softVersion;//软件版本
    private String sysVersion;//系统版本号


    public String getLoginAccount() {
        return loginAccount;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getLoginPasswd() {
        return loginPasswd;
    }

    public void setLoginPasswd(String loginPasswd) {
        this.loginPasswd = loginPasswd;
    }

    public String getMobileBrand() {
        return mobileBrand;
    }

    public void setMobileBrand(String mobileBrand) {
        this.mobileBrand = mobileBrand;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes, and unset fields print as null: with only the account
        // set to "a", the result begins LoginBean{loginAccount='a', loginPasswd='null'.
        return "LoginBean{" +
                "loginAccount='" + loginAccount + '\'' +
                ", loginPasswd='" + loginPasswd + '\'' +
                ", mobileBrand='" + mobileBrand + '\'' +
                ", softVersion='" + softVersion + '\'' +
                ", sysVersion='" + sysVersion + '\'' +
                '}';
    }
}
