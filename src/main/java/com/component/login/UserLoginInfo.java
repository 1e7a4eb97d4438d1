package com.component.login;

/**
 * The logged-in user as the app keeps it. platform names how the user signed in, and
 * getLoginType() gives the number the user-info server takes for it.
 */
public class UserLoginInfo {

    /** SMS-code, password-reset and other account-page logins. */
    public static final String PLATFORM_MOBILE = "mobile";
    public static final String PLATFORM_WEIXIN = "weixin";
    public static final String PLATFORM_QQ = "qq";
    public static final String PLATFORM_SINA = "sina";

    public String qt;
    public String userToken;
    public String platform;
    public String qid;
    public String userName;
    public String loginEmail;
    public String nickName;
    public String avatarUrl;
    public String model;
    public String mobile;
    public String sex;
    public String birthday;
    public boolean defaultAvatar;

    public static boolean isValidPlatform(String platform) {
        return PLATFORM_MOBILE.equals(platform) || PLATFORM_WEIXIN.equals(platform)
                || PLATFORM_QQ.equals(platform) || PLATFORM_SINA.equals(platform);
    }

    /**
     * "1" account/mobile, "2" WeChat, "3" Weibo, "4" QQ; "" for an unknown platform.
     */
    public String getLoginType() {
        if (PLATFORM_MOBILE.equals(platform)) {
            return "1";
        } else if (PLATFORM_WEIXIN.equals(platform)) {
            return "2";
        } else if (PLATFORM_SINA.equals(platform)) {
            return "3";
        } else if (PLATFORM_QQ.equals(platform)) {
            return "4";
        }
        return "";
    }

    /**
     * The account name doubles as the user token, the name the session is refreshed with: the
     * token is not stored on its own, so a session restored from preferences gets it back here.
     */
    public void setUserInfo(String account, String qid, String qt, String userName, String userEmail,
                            String nickName, String avatar, String mobile, boolean isDefaultAvatar,
                            String model, String platformName) {
        this.userToken = account;
        this.qid = qid;
        this.qt = qt;
        this.userName = userName;
        this.loginEmail = userEmail;
        this.nickName = nickName;
        this.avatarUrl = avatar;
        this.mobile = mobile;
        this.defaultAvatar = isDefaultAvatar;
        this.model = model;
        this.platform = platformName;
    }

    @Override
    public String toString() {
        return "UserLoginInfo{userToken=" + userToken + ", qid=" + qid + ", platform=" + platform
                + ", userName=" + userName + ", nickName=" + nickName + ", mobile=" + mobile
                + ", avatarUrl=" + avatarUrl + ", defaultAvatar=" + defaultAvatar + ", model=" + model + "}";
    }
}
