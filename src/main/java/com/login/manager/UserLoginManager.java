/*
 * Holds the one signed-in user in memory and keeps it in step with preferences, cookies and
 * registered listeners. The constructor restores a stored user. A manual login or a token refresh
 * produces a UserTokenInfo, which toUserLoginInfo converts. Then fetchSecurityInfo, fetchNickName
 * and persistLogin run in that order through asynchronous callbacks; fetchSecurityInfo and
 * fetchNickName pass control on whether their request succeeds or fails. The chain ends with
 * preferences written, currentUser replaced and listeners told of the login. clearLoginState
 * undoes this, and notifyStateChange2 also runs any action that requireLogin deferred.
 */
package com.login.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.safe.SafeWebView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volleypro.toolbox.BaseJsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.component.factory.ComponentFactory;
import com.component.login.LoginStateListener;
import com.component.login.UserLoginInfo;
import com.login.LoginIntentKeys;
import com.login.SocializeLoginActivity;
import com.login.UserCenterActivity;
import com.login.account.TokenCodec;
import com.product.info.consts.ApiConfig;
import com.product.info.tracker.ProductTracker;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.ToastUtil;
import com.qihoo.utils.thread.BackgroundExecutors;
import com.qihoo.utils.thread.ThreadUtils;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.QucRpc;
import com.qihoo360.accounts.api.auth.RefreshUser;
import com.qihoo360.accounts.api.auth.i.IQucRpcListener;
import com.qihoo360.accounts.api.auth.i.IRefreshListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登陆用户管理器
 */
public class UserLoginManager {

    private static final String LOG_TAG = "LoginManager_UserLoginManager";

    /**
     * The map serves as a concurrent set: each key is a listener and each value is LOG_TAG.
     * Registering a listener twice keeps one entry. The weakly consistent iteration during notify
     * tolerates listeners being added or removed at the same time.
     */
    private final Map<LoginStateListener, String> listeners = new ConcurrentHashMap<LoginStateListener, String>();

    private TokenCodec tokenCodec;

    private Context appContext;

    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private volatile static UserLoginManager sInstance;

    /**
     * Null means logged out. setCurrentUserInfo replaces it whole instead of editing it, and the
     * public getters read it behind a UI-thread check.
     */
    private UserLoginInfo currentUser;

    /**
     * Held weakly so the action deferred by requireLogin does not keep its owner alive. If the
     * action is collected before login, nothing runs.
     */
    private WeakReference<Runnable> pendingCallback;

    public static final String AUTO_LOGIN_SOURCE = "autoLogin";

    public static final String VALUE_ONE = "1";
    public static final String VALUE_TWO = "2";
    public static final String VALUE_FOUR = "4";

    /**
     * Passed to listeners with the next state change and reset to empty afterwards.
     * startUserCenter and autoLoginFromPreference set it.
     */
    private String loginSource;

    public void addListener(LoginStateListener l) {
        // Safe to call from any thread because the map is concurrent.
        this.listeners.put(l, LOG_TAG);
    }

    public void removeListener(LoginStateListener l) {
        this.listeners.remove(l);
    }

    /**
     * 是否已登录， 仅能在UI线程中调用
     */
    public boolean isLoggedIn() {
        PredicateUtils.safeCheckUIThread("getUserLoginInfo");
        return currentUser != null;
    }

    public void startUserCenter(Context context, String inputType, String from) {
        loginSource = from;
        Intent intent = new Intent(context, UserCenterActivity.class);
        intent.putExtra("key_input_type", inputType);
        intent.putExtra(LoginIntentKeys.LOGIN_OPERATION_STRING, LoginIntentKeys.LOGIN_OPERATION_LOGIN);
        intent.putExtra(LoginIntentKeys.LOGIN_ACCOUNT_STRING, "");
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
        // The enter animation can only be overridden when the caller is an Activity.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(com.norretro.R.anim.dialog_enter, 0);
        }
    }

    /**
     * Opens the social login chooser with a title and a source tag. Unlike startUserCenter, it
     * leaves loginSource unchanged.
     */
    public void startSocializeLogin(Context context, String condition, String from) {
        Intent intent = new Intent(context, SocializeLoginActivity.class);
        intent.putExtra("title", condition);
        intent.putExtra("from", from);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            ((Activity) context).overridePendingTransition(com.norretro.R.anim.dialog_enter, 0);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the user center in mobile-login mode with a preset account string.
     */
    public void startMobileUserCenter(Context context) {
        Intent intent = new Intent(context, UserCenterActivity.class);
        intent.putExtra(LoginIntentKeys.LOGIN_OPERATION_STRING, LoginIntentKeys.LOGIN_OPERATION_LOGIN_MOBILE);
        intent.putExtra(LoginIntentKeys.LOGIN_ACCOUNT_STRING, "13900000001");
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            ((Activity) context).overridePendingTransition(com.norretro.R.anim.dialog_enter, 0);
        }
        context.startActivity(intent);
    }

    /**
     * 获取用户登陆信息， 仅能在UI线程中调用
     */
    public UserLoginInfo getCurrentUser() {
        PredicateUtils.safeCheckUIThread("getUserLoginInfo");
        return currentUser;
    }

    /**
     * Delegates to TokenCodec.splitQt. Callers in this class read index 0 as Q and index 1 as T.
     */
    public static String[] splitToken(String token) {
        return TokenCodec.splitQt(token);
    }

    /**
     * Notifies every listener with the current loginSource, then clears the source so the next
     * change carries no tag. The deferred requireLogin action runs only on a logged-in
     * notification, and pendingCallback is nulled afterwards so it runs once. A logged-out
     * notification leaves the action pending.
     */
    public void notifyStateChange2(boolean isLogined) {
        LogUtils.d(LOG_TAG, "notifyStateChange() isLogined: " + isLogined);
        if (isLogined && currentUser != null) {
            LogUtils.d(LOG_TAG, "notifyStateChange() isLogined: " + currentUser.toString());
        }
        for (LoginStateListener l : listeners.keySet()) {
            l.onLoginStateChange(isLogined, loginSource);
        }
        loginSource = "";
        // The referent may already have been collected, in which case callback is null and nothing
        // runs.
        Runnable callback = pendingCallback != null ? pendingCallback.get() : null;
        if (isLogined && callback != null) {
            callback.run();
            pendingCallback = null;
        }
    }

    /**
     * Runs the action at once when ComponentFactory.LoginSwitch reports a login. Otherwise it
     * opens the chooser and stores the action for notifyStateChange2(true). A second call before
     * login replaces the earlier pending action.
     */
    public void requireLogin(Activity activity, Runnable runnable) {
        if (!ComponentFactory.LoginSwitch.isLoggedIn()) {
            startSocializeLogin(activity, "选择登录方式", "my");
            pendingCallback = new WeakReference<Runnable>(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Unlike notifyStateChange2, this passes the user object, which may be null, and leaves
     * loginSource and the pending action untouched.
     */
    public void notifyLoginChange() {
        for (LoginStateListener l : listeners.keySet()) {
            l.onLoginChange(currentUser);
        }
    }

    /**
     * Refreshes the token of the restored user. It returns early when there is no user, when qt is
     * empty, or when either half of the split qt is empty. The listener is bound to the main
     * looper, so the chain that follows stays on the UI thread that setCurrentUserInfo checks for.
     */
    public void autoLoginFromPreference() {
        LogUtils.d(LOG_TAG, "autoLoginFromPreference");
        if (currentUser == null || TextUtils.isEmpty(currentUser.qt)) {
            return;
        }
        String[] qt = TokenCodec.splitQt(currentUser.qt);
        String q = qt[0];
        String t = qt[1];
        if (TextUtils.isEmpty(q) || TextUtils.isEmpty(t)) {
            return;
        }
        // q and t were already checked above, so this adds only the user-token and platform
        // conditions.
        if (!TextUtils.isEmpty(currentUser.userToken) && !TextUtils.isEmpty(q) && !TextUtils.isEmpty(t)
                && UserLoginInfo.isValidPlatform(currentUser.platform)) {
            PredicateUtils.safeCheckUIThread("autoLogin");
            // Tags the next state change as an automatic login so listeners can tell it apart.
            loginSource = AUTO_LOGIN_SOURCE;
            RefreshUser refresher = new RefreshUser(appContext,
                    TokenCodec.getAuthKey(), Looper.getMainLooper(), new IRefreshListener() {

                /**
                 * Token 刷新成功回调接口
                 * @param userTokenInfo token刷新成功后返回的token对象
                 */
                @Override
                public void onRefreshSuccess(UserTokenInfo userTokenInfo) {
                    try {
                        if (LogUtils.isEnable()) {
                            LogUtils.d(LOG_TAG, "autoLogin onRefreshSuccess UserTokenInfo = "
                                    + userTokenInfo);
                        }

                        // The refreshed token goes through the same chain as a manual login, with
                        // no activity to finish at the end.
                        UserLoginInfo info = toUserLoginInfo(userTokenInfo, true);

                        fetchSecurityInfo(info, null, true);
                        ProductTracker.trackEvent("scream_login", "autologin_suc");
                    } catch (Exception e) {
                        if (LogUtils.isEnable()) {
                            LogUtils.d(LOG_TAG, "autoLogin onRefreshSuccess failed.", e);
                        }
                    }
                }

                /**
                 * Token 刷新失败回调接口
                 *
                 * @param errorType 错误类型
                 * @param errorCode 错误编码
                 * @param errorMess 错误信息
                 */
                @Override
                public void onRefreshError(int errorType, int errorCode, String errorMess) {
                    if (LogUtils.isEnable()) {
                        LogUtils.d(LOG_TAG, "autoLogin onRefreshError."
                                + "errorType = " + errorType
                                + ", errorCode = " + errorCode
                                + ", errorMsg = " + errorMess);
                    }

                    // A refresh error still reports a logged-in state and keeps the restored user.
                    // For example, errorType 2 with errorCode 5 is tracked as "2_5".
                    notifyStateChange2(true);
                    ProductTracker.trackEventValue("scream_login", "autologin_fail", errorType + "_" + errorCode);

                }

                /**
                 * Q或T无效 回调接口
                 *
                 * @param errorMess 错误信息
                 */
                @Override
                public void onInvalidQT(String errorMess) {
                    if (LogUtils.isEnable()) {
                        LogUtils.d(LOG_TAG, "autoLogin onInvalidQT. errorMsg = " + errorMess);
                    }
                    // An invalid Q or T logs the user out with a toast.
                    handleInvalidToken();
                }
            });
            // The refresh uses the stored user token together with the Q and T split from qt.
            refresher.refresh(currentUser.userToken, q, t, null, "q");
            ProductTracker.trackEvent("scream_login", "autologin");
        } else {
            // Reached when the user token is empty or the platform is not valid.
            // PredicateUtils.safeCheck receives false.
            PredicateUtils.safeCheck(false);
        }
    }

    public void logout() {
        clearLoginState();
    }

    public TokenCodec getTokenCodec() {
        return tokenCodec;
    }

    /**
     * Private so getInstance is the only entry point. It restores the last login when
     * hasStoredLogin passes. model falls back to Build.MODEL, and a head_flag of "0" means the
     * default avatar, matching what persistLogin writes.
     */
    private UserLoginManager() {
        appContext = ContextUtils.getApplicationContext();
        tokenCodec = new TokenCodec(appContext);
        if (hasStoredLogin(appContext)) {
            String userNameLoginMod = PreferenceStore.getString(appContext, "account");
            String qid = PreferenceStore.getString(appContext, "qid");
            String qt2 = PreferenceStore.getString(appContext, "qt2");
            String userName = PreferenceStore.getString(appContext, "user_name");
            String loginEmail = PreferenceStore.getString(appContext, "login_email");
            String nickName = PreferenceStore.getString(appContext, "nick_name");
            String photoUrl = PreferenceStore.getString(appContext, "head_pic");
            String mobile = PreferenceStore.getString(appContext, "mobile");
            String avatarFlag = PreferenceStore.getString(appContext, "head_flag");
            boolean isDefaultAvatar = "0".equals(avatarFlag);
            String model = PreferenceStore.getString(appContext, "model", Build.MODEL);
            String platform = PreferenceStore.getString(appContext, "platform", "");
            LogUtils.d(LOG_TAG, "UserLoginManager() platform: " + platform);
            if (UserLoginInfo.isValidPlatform(platform)) {
                // The value stored under qt2 becomes the user's qt, and the value stored under
                // account becomes the account field.
                setCurrentUserInfo(userNameLoginMod, qid, qt2, userName, loginEmail, nickName, photoUrl,
                        mobile, isDefaultAvatar, model, platform);
            } else {
                PredicateUtils.safeCheck(false);
            }
        }
    }

    /**
     * Entry point after an interactive login. The login activity is finished at the end of the
     * chain, inside persistLogin.
     */
    public void completeLogin(UserTokenInfo userTokenInfo, Activity mLoginActivity, boolean isQtJson) {
        UserLoginInfo info = toUserLoginInfo(userTokenInfo, isQtJson);
        fetchSecurityInfo(info, mLoginActivity, isQtJson);
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second read inside the lock stops two threads from each building one.
     */
    public static UserLoginManager getInstance() {
        if (sInstance == null) {
            synchronized (UserLoginManager.class) {
                if (sInstance == null) {
                    sInstance = new UserLoginManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * First step of the chain. It writes the Q, T and qid cookies and then asks the account
     * service for the bound mobile number. Success and error both continue to fetchNickName, so a
     * failed lookup leaves mobile unchanged. When qid or qt is empty, it returns at once and
     * persistLogin is never reached.
     */
    public void fetchSecurityInfo(final UserLoginInfo userInfo, final Activity activity, final boolean qtJson) {
        if (userInfo == null || TextUtils.isEmpty(userInfo.qid)
                || TextUtils.isEmpty(userInfo.qt)) {
            return;
        }
        // 获取绑定的手机号
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("qid", userInfo.qid));
        params.add(new BasicNameValuePair("head_type", "q"));
        String qt[] = TokenCodec.splitQt(userInfo.qt);
        String q = qt[0];
        String t = qt[1];
        // Q and T go in the environment map, kept apart from the request parameters.
        Map<String, String> envParams = new HashMap<String, String>();
        envParams.put("Q", q);
        envParams.put("T", t);
        // Cookies are synced before the request is sent.
        syncCookies(userInfo.qid, userInfo.qt);
        tokenCodec.createRpc(appContext, new IQucRpcListener() {

            @Override
            public void onRpcSuccess(RpcResponseInfo result) {
                String mobile = result.getString();
                if (LogUtils.isEnable()) {
                    LogUtils.d(LOG_TAG, "getSecurityInfo success, onPostExecute, result mobile = " + mobile);
                }
                // This edits the same UserLoginInfo object that later reaches persistLogin.
                userInfo.mobile = mobile;
                fetchNickName(userInfo, activity);
            }

            @Override
            public void onRpcError(int errorType, int errorNo, String errorMsg, RpcResponseInfo result) {
                if (LogUtils.isEnable()) {
                    LogUtils.d(LOG_TAG, "getSecurityInfo failed, errorType = " + errorType
                            + ", errorNo = " + errorNo
                            + ", errorMsg = " + errorMsg
                            + ", result = " + result);
                }
                fetchNickName(userInfo, activity);
            }
        }).request("CommonAccount.getSecurityInfo",
                params, envParams, new ArrayList<String>(),
                CoreConstant.ResponseDataType.RESPONSE_STRING, "secmobile");
    }

    /**
     * Second step of the chain. It GETs the profile URL for the user's login type and copies
     * face_url, sex, birthday and nick_name from the data object into userInfo. Every outcome ends
     * in persistLogin: data present, data absent, a null response or a network error.
     */
    private void fetchNickName(final UserLoginInfo userInfo, final Activity activity) {
        if (userInfo == null) {
            return;
        }
        if (LogUtils.isEnable()) {
            LogUtils.e(LOG_TAG, "getNickName(), account = " + userInfo.userName
                    + ", qid = " + userInfo.qid
                    + ", username = " + userInfo.userName
                    + ", email = " + userInfo.loginEmail
                    + ", nickName = " + userInfo.nickName
                    + ", avatar = " + userInfo.avatarUrl
                    + ", mobile = " + userInfo.mobile
                    + ", isDefaultAvatar = " + userInfo.defaultAvatar
                    + ",model = " + userInfo.model);
            LogUtils.e(LOG_TAG, "getNickName() 2 :"+ userInfo.toString() );
        }
        PredicateUtils.safeCheck(UserLoginInfo.isValidPlatform(userInfo.platform));
        String url = ApiConfig.getUserInfoUrl() + "&type=" + userInfo.getLoginType();
        if (LogUtils.isEnable()) {
            LogUtils.e(LOG_TAG, "getNickName(), url = " + url);
        }
        Request<JSONObject> request = new BaseJsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleNickNameResponse((JSONObject) response);
                    }

                    public void handleNickNameResponse(JSONObject response) {
                        if (response != null) {
                            if (LogUtils.isEnable()) {
                                LogUtils.e(LOG_TAG, "getNickName, response " + response.toString());
                            }
                            PredicateUtils.safeCheck(UserLoginInfo.isValidPlatform(userInfo.platform));
                            // optString yields an empty string for a missing key. When data is
                            // present, that empty string overwrites the avatar or nickname taken
                            // from the token.
                            JSONObject jsonData = response.optJSONObject("data");
                            if (jsonData != null) {
                                String faceUrl = jsonData.optString("face_url");
                                String sex = jsonData.optString("sex");
                                String birth = jsonData.optString("birthday");
                                String nickname = jsonData.optString("nick_name");

                                if (LogUtils.isEnable()) {
                                    LogUtils.e(LOG_TAG, "getNickName, response " + faceUrl + " " + sex + " " + birth);
                                }
                                userInfo.avatarUrl = faceUrl;
                                userInfo.sex = sex;
                                userInfo.birthday = birth;
                                userInfo.nickName = nickname;
                            }
                        } else {
                            PredicateUtils.safeCheck(false);
                        }
                        persistLogin(userInfo, activity);
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        persistLogin(userInfo, activity);
                    }
                });

        // Caching is turned off so each login fetches the profile again. The request is tagged
        // with this manager.
        request.setShouldCache(false);
        request.setTag(this);
        VolleyHttpClient.getInstance().addToQueue(request);
    }

    /**
     * Last step of the chain. It writes every field to preferences, rebuilds currentUser from the
     * same values, notifies listeners of the login, and finishes the login activity if it is still
     * open. Both account and user_name receive userName.
     */
    private void persistLogin(UserLoginInfo userInfo, Activity activity) {
        if (userInfo != null) {
            PredicateUtils.safeCheck(UserLoginInfo.isValidPlatform(userInfo.platform));
            putPreference("account", userInfo.userName);
            putPreference("qid", userInfo.qid);
            putPreference("qt2", userInfo.qt);
            putPreference("user_name", userInfo.userName);
            putPreference("login_email", userInfo.loginEmail);
            putPreference("nick_name", userInfo.nickName);
            putPreference("head_pic", userInfo.avatarUrl);
            putPreference("mobile", userInfo.mobile);
            // The flag is stored inverted: "0" means the default avatar, and the constructor reads
            // it back the same way.
            putPreference("head_flag", userInfo.defaultAvatar ? "0" : "1");
            // An empty model falls back to the stored model, and then to Build.MODEL.
            if (TextUtils.isEmpty(userInfo.model)) {
                userInfo.model =  PreferenceStore.getString(appContext, "model", Build.MODEL);
            }
            putPreference("platform", userInfo.platform);
            putPreference("model", userInfo.model);
            // Only when logging is enabled, this checks that the values just written satisfy
            // hasStoredLogin.
            if (LogUtils.isEnable()) {
                boolean hasStoredLogin = hasStoredLogin(ContextUtils.getApplicationContext());
                PredicateUtils.safeCheck(hasStoredLogin);
            }

            // The new currentUser is built before listeners are notified, so a listener that calls
            // getCurrentUser sees the new user.
            setCurrentUserInfo(userInfo.userName, userInfo.qid, userInfo.qt,
                    userInfo.userName, userInfo.loginEmail,
                    userInfo.nickName, userInfo.avatarUrl, userInfo.mobile, userInfo.defaultAvatar, userInfo.model,userInfo.platform);
            notifyStateChange2(true);
            runEmptyBackgroundTask();
            if(activity != null && !activity.isFinishing()){
                activity.finish();
            }
        }
    }

    private void runEmptyBackgroundTask() {
        BackgroundExecutors.getGlobalExecutor().post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * 同步cookie到系统
     *
     * @param qid
     * @param qt
     */
    private void syncCookies(String qid, String qt) {
        // Writes Q, T and qid both to the HTTP client's persistent store and to the WebView cookie
        // manager for every domain in ApiConfig.COOKIE_DOMAINS. The store is cleared before the
        // three names are added. Empty qid or qt leaves all cookies untouched.
        if (TextUtils.isEmpty(qid) || TextUtils.isEmpty(qt)) {
            return;
        }
        String qt2[] = TokenCodec.splitQt(qt);
        final String q = qt2[0];
        final String t = qt2[1];
        LoginCookieStore cookieStore = new LoginCookieStore(appContext);
        cookieStore.clear();
        cookieStore.addCookies("Q", q, ApiConfig.COOKIE_DOMAINS);
        cookieStore.addCookies("T", t, ApiConfig.COOKIE_DOMAINS);
        cookieStore.addCookies("qid", qid, ApiConfig.COOKIE_DOMAINS);

        SafeWebView.updateCookies(appContext, new SafeWebView.UpdateCookies() {

            @Override
            public void update(CookieManager cm) {
                String[] domains = ApiConfig.COOKIE_DOMAINS;
                for (String domain : domains) {
                    // For a domain d and a Q of "abc", this sets "Q=abc;path=/;domain=d".
                    cm.setCookie(domain, "Q=" + q + ";path=/;domain=" + domain);
                    cm.setCookie(domain, "T=" + t + ";path=/;domain=" + domain);
                    cm.setCookie(domain, "qid=" + qid + ";path=/;domain=" + domain);
                }
                // One further fixed domain receives a flag cookie set to 1.
                cm.setCookie("wealth.example", "qhlg=1" + ";path=/;domain=" + "wealth.example");
            }
        });
    }

    /**
     * Logout counterpart of syncCookies. It removes the three names for each domain from the store
     * and overwrites each one in the WebView with an empty value, instead of clearing the whole
     * store.
     */
    private void clearCookies() {
        LoginCookieStore cookieStore = new LoginCookieStore(appContext);
        cookieStore.removeCookies("Q", ApiConfig.COOKIE_DOMAINS);
        cookieStore.removeCookies("T", ApiConfig.COOKIE_DOMAINS);
        cookieStore.removeCookies("qid", ApiConfig.COOKIE_DOMAINS);
        SafeWebView.updateCookies(appContext, new SafeWebView.UpdateCookies() {
            @Override
            public void update(CookieManager cm) {
                String[] domains = ApiConfig.COOKIE_DOMAINS;
                for (String domain : domains) {
                    cm.setCookie(domain, "Q=" + ";path=/;domain=" + domain);
                    cm.setCookie(domain, "T=" + ";path=/;domain=" + domain);
                    cm.setCookie(domain, "qid=" + ";path=/;domain=" + domain);
                }
                cm.setCookie("wealth.example", "qhlg=" + ";path=/;domain=" + "wealth.example");
            }
        });
    }

    /**
     * 保存用户基本信息
     *
     * @param account
     * @param qid
     * @param qt
     * @param userName     用户名
     * @param userEmail    邮箱
     * @param nickName     昵称
     * @param avatar       头像
     * @param mobile       手机号
     * @param model        设备型号
     * @param platfromName 登录方式
     */
    private void setCurrentUserInfo(String account, String qid, String qt,
                                    String userName, String userEmail, String nickName,
                                    String avatar, String mobile, boolean isDefaultAvatar, String model, String platfromName) {
        if (LogUtils.isEnable()) {
            LogUtils.e(LOG_TAG, "setCurrentUserInfo, account = " + account
                    + ", qid = " + qid
                    + ", username = " + userName
                    + ", email = " + userEmail
                    + ", nickName = " + nickName
                    + ", avatar = " + avatar
                    + ", mobile = " + mobile
                    + ", isDefaultAvatar = " + isDefaultAvatar
                    + ",model = " + model);
        }

        // A new UserLoginInfo is built rather than editing the current one, so an object handed
        // out earlier by getCurrentUser keeps its old fields.
        PredicateUtils.safeCheckUIThread("");
        UserLoginInfo latestUser = new UserLoginInfo();
        latestUser.setUserInfo(account, qid, qt, userName, userEmail, nickName,
                avatar, mobile, isDefaultAvatar, model, platfromName);
        currentUser = latestUser;
    }

    /**
     * UserTokenInfo实例构建UserLoginInfo对象
     */
    public UserLoginInfo toUserLoginInfo(UserTokenInfo tokenInfo, boolean qtJson) {
        // tokenInfo must be non-null. mobile, sex and birthday are not set here; later steps of
        // the chain fill them.
        UserLoginInfo loginInfo = new UserLoginInfo();
        loginInfo.userToken = tokenInfo.u;
        loginInfo.qid = tokenInfo.qid;
        // Q and T are joined into one string here, and every reader later separates them again
        // with splitQt.
        loginInfo.qt = tokenCodec.joinQt(tokenInfo.q, tokenInfo.t);
        loginInfo.userName = tokenInfo.mUsername;
        loginInfo.loginEmail = tokenInfo.mLoginEmail;
        loginInfo.nickName = tokenInfo.mNickname;
        loginInfo.avatarUrl = tokenInfo.mAvatorUrl;
        loginInfo.model = Build.MODEL;
        loginInfo.defaultAvatar = tokenInfo.mAvatorFlag;
        loginInfo.platform = tokenInfo.mPlantformName;
        // When the token carries no valid platform, the platform of the current user is kept if it
        // is valid.
        if (!UserLoginInfo.isValidPlatform(loginInfo.platform)) {
            if (currentUser != null && UserLoginInfo.isValidPlatform(currentUser.platform)) {
                loginInfo.platform = currentUser.platform;
            } else {
                PredicateUtils.safeCheck(false);
            }
        }

        LogUtils.d(LOG_TAG, "userTokenInfoToUserLoginInfo---" + loginInfo.toString());
        return loginInfo;
    }

    /**
     * True only when an account name (account, or user_name if account is null), both halves of
     * qt2 and a valid platform are all stored. After clearLoginState, account holds "" rather than
     * null, so user_name is not consulted and the check fails.
     */
    public boolean hasStoredLogin(Context context) {
        String userName = PreferenceStore.getString(context.getApplicationContext(),
                "account");
        if (userName == null) {
            userName = PreferenceStore.getString(context.getApplicationContext(),
                    "user_name");
        }
        String qt = PreferenceStore.getString(context.getApplicationContext(),
                "qt2");

        String qt2[] = TokenCodec.splitQt(qt);

        String q = qt2[0];
        String t = qt2[1];
        String platform = PreferenceStore.getString(context
                .getApplicationContext(), "platform");
        return !TextUtils.isEmpty(userName)
                && !TextUtils.isEmpty(q) && !TextUtils.isEmpty(t)
                && UserLoginInfo.isValidPlatform(platform);
    }

    private boolean isNumeric(String str) {
        String regex = "[0-9]*";
        return Pattern.compile(regex).matcher(str).matches();
    }

    /**
     * Null and empty both store an empty string, so the key never keeps an older value.
     */
    private void putPreference(String key, String val) {
        if (TextUtils.isEmpty(val)) {
            PreferenceStore.putString(appContext, key, "");
        } else {
            PreferenceStore.putString(appContext, key, val);
        }
    }

    /**
     * Q/T失效时提示并清除登录状态
     */
    private void handleInvalidToken() {
        // The toast is shown, and state cleared, only when a user is held in memory.
        PredicateUtils.safeCheckUIThread("accountInvalid");
        boolean isLoggedIn = isLoggedIn();
        if (isLoggedIn) {
            ToastUtil.show(appContext, R.string.user_center_select_account_expired, Toast.LENGTH_SHORT);
            clearLoginState();
        }
    }

    /**
     * Does nothing when no user is held. Otherwise it nulls currentUser through
     * ThreadUtils.runOnUiThread, blanks the main stored login keys, removes cookies, and then
     * notifies listeners of the logout. platform, model, mobile and login_email keep their values,
     * but hasStoredLogin still fails because account and qt2 are empty.
     */
    private void clearLoginState() {
        boolean isLoggedIn = isLoggedIn();
        if (isLoggedIn) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentUser = null;
                }
            });
            PreferenceStore.putString(appContext, "qt2", "");
            PreferenceStore.putString(appContext, "qid", "");
            PreferenceStore.putString(appContext, "account", "");
            PreferenceStore.putString(appContext, "nick_name", "");
            PreferenceStore.putString(appContext, "user_name", "");
            PreferenceStore.putString(appContext, "head_pic", "");
            PreferenceStore.putString(appContext, "head_flag", "");
            PreferenceStore.putString(appContext, "level", "");
            clearCookies();
            // Listeners receive whatever loginSource was pending, and the source is then reset.
            notifyStateChange2(false);
        }
    }

    /**
     * Sends a fixed account and type to the account-existence RPC and toasts the outcome. A
     * success with errno 0 reports the account as available, errno 1037 on error reports it as
     * taken, and any other error shows the server's message.
     */
    public void checkAccountExist(final Context context) {
        QucRpc qucRPC = getInstance().getTokenCodec().createRpc(context, new IQucRpcListener() {

            @Override
            public void onRpcSuccess(RpcResponseInfo result) {
                if (result.errno == 0) {
                    ToastUtil.show(ContextUtils.getApplicationContext(), "可注册", Toast.LENGTH_LONG);
                }
                LogUtils.e(LOG_TAG, "onRpcSuccess: result:" + result.toString());
            }

            @Override
            public void onRpcError(int errorType, int errorNo, String errorMsg, RpcResponseInfo result) {

                if (result.errno == 1037) {
                    ToastUtil.show(ContextUtils.getApplicationContext(), "帐号已存在", Toast.LENGTH_LONG);
                } else {
                    ToastUtil.show(ContextUtils.getApplicationContext(), result.errmsg, Toast.LENGTH_LONG);
                }
                LogUtils.e(LOG_TAG, "onRpcError: result:" + result.toString());


            }
        });
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", "13900000002"));
        params.add(new BasicNameValuePair("type", "2"));
        qucRPC.request("CommonAccount.checkAccountExist", params,
                new HashMap<String, String>(), CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
    }

    /**
     * Sends a nickname change signed with the Q and T of the account that TokenCodec returns.
     * Nothing is sent when that account is null.
     */
    public void modifyNickName(final Context context) {
        QucRpc qucRPC = getInstance().getTokenCodec().createRpc(context, new IQucRpcListener() {

            @Override
            public void onRpcSuccess(RpcResponseInfo result) {
                LogUtils.e(LOG_TAG, "onRpcSuccess: result:" + result.toString());
            }

            @Override
            public void onRpcError(int errorType, int errorNo, String errorMsg, RpcResponseInfo result) {
                LogUtils.e(LOG_TAG, "onRpcError: result:" + result.toString());
            }
        });
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("nickname", "12ddsaew3455621"));

        Map<String, String> envParams = new HashMap<String, String>();
        QihooAccount qihooAccount = getInstance().getTokenCodec().getQihooAccount(context);

        if (qihooAccount != null) {
            envParams.put("Q", qihooAccount.mQ);
            envParams.put("T", qihooAccount.mT);
            qucRPC.request("UserIntf.modifyNickName", params,
                    envParams, CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
        }
    }

}
