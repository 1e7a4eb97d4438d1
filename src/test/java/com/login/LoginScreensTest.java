/*
 * Exercises the login screens end to end in Robolectric against local user and account servers
 * started through LoginTestSupport. Each test opens SocializeLoginActivity or UserCenterActivity
 * and fills and clicks views by id. It reads SMS codes the account server recorded for a number
 * with its country code, and waits with waitFor for server answers. assertLoggedInBy then checks
 * that the screen finished, that the login switch reports a session for the expected platform, and
 * that the listener's last event was a login. setUp and tearDown give each test its own user
 * server and a fresh login state.
 */
package com.login;

import static com.login.manager.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.component.factory.ComponentFactory;
import com.component.login.UserLoginInfo;
import com.gamestore.server.UserServer;
import com.login.manager.LoginTestSupport;
import com.login.manager.UserLoginManager;
import com.qihoo.socialize.a.WxCallbackActivity;
import com.qihoo360.accounts.api.AccountServer;
import com.qihoo360.accounts.ui.a.AddAccountActivity;
import com.qihoo360.socializeui.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private Application app;
    private UserServer userServer;
    /**
     * Collects the login state events passed to the listener; only the latest one is checked.
     */
    private final LoginTestSupport.Recorder recorder = new LoginTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userServer = LoginTestSupport.startUserServer();
        LoginTestSupport.fresh();
        ComponentFactory.LoginSwitch.addLoginStateListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        LoginTestSupport.stopUserServer(userServer);
        LoginTestSupport.drop();
    }

    /**
     * Replaces the text of the EditText with this id on the current page.
     */
    private static void type(AddAccountActivity host, int id, String text) {
        ((EditText) host.findViewById(id)).setText(text);
    }

    /** Whether the page on screen has this view. */
    private static boolean shows(AddAccountActivity host, int id) {
        return host.findViewById(id) != null;
    }

    private static void click(AddAccountActivity host, int id) {
        host.findViewById(id).performClick();
    }

    /** Signs in with a platform's button up to the page that binds a phone (WeChat installed). */
    private SocializeLoginActivity signIn(int button) throws Exception {
        // A package with this name in the shadow package manager makes the weixin_login button act
        // as if the app were installed. Without it the button only shows a not-installed toast, as
        // qqAndWeiboSignInReachTheBindPage checks.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        SocializeLoginActivity screen = Robolectric.buildActivity(SocializeLoginActivity.class).setup().get();
        click(screen, button);
        if (button == R.id.weixin_login) {
            // The weixin_login click starts an answer intent; building WxCallbackActivity from it
            // hands that answer back to the login screen.
            Robolectric.buildActivity(WxCallbackActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        }
        // auth_click belongs to the phone-binding page, so its presence means the platform sign-in
        // has come back.
        waitFor("sign-in answer", () -> shows(screen, R.id.auth_click));
        return screen;
    }

    private void assertLoggedInBy(AddAccountActivity screen, String platform) throws Exception {
        // Every login path here ends by finishing the screen, so this waits for the login to
        // complete.
        waitFor("finished login", screen::isFinishing);
        assertTrue(ComponentFactory.LoginSwitch.isLoggedIn());
        assertEquals(platform, UserLoginManager.getInstance().getCurrentUser().platform);
        // The recorder's latest event must begin with true:, a change to logged in.
        assertTrue(recorder.events.get(recorder.events.size() - 1).startsWith("true:"));
    }

    @Test
    public void loginScreensOpen() {
        UserCenterActivity host = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // Opening the login chooser from an activity starts SocializeLoginActivity with the given
        // title as its title extra.
        ComponentFactory.LoginSwitch.showLogin(host, "选择登录方式", "pgc_detail_focus");
        Intent social = shadowOf(host).getNextStartedActivity();
        assertEquals(SocializeLoginActivity.class.getName(), social.getComponent().getClassName());
        assertEquals("选择登录方式", social.getStringExtra("title"));

        UserLoginManager.getInstance().startUserCenter(app, "phone", "my");
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), center.getComponent().getClassName());
        // Started from the application context, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((center.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        UserLoginManager.getInstance().startMobileUserCenter(app);
        UserCenterActivity mobile = Robolectric.buildActivity(UserCenterActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The mobile user center opens on the SMS code login page with the phone number already
        // filled in.
        assertTrue(shows(mobile, R.id.sms_verify_login_click));
        assertEquals("13900000001", ((TextView) mobile.findViewById(R.id.sms_verify_captcha_phone)).getText().toString());
    }

    @Test
    public void smsCodeLoginOnTheAccountPage() throws Exception {
        UserLoginManager.getInstance().startMobileUserCenter(app);
        UserCenterActivity screen = Robolectric.buildActivity(UserCenterActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        click(screen, R.id.sms_verify_captcha_send_click);
        waitFor("SMS code", () -> AccountServer.get().lastSmsCode("+8613900000001") != null);
        // The server keys codes by number with +86 in front of the eleven digits shown on screen.
        String code = AccountServer.get().lastSmsCode("+8613900000001");

        // Types a code that cannot match: 222222 if the real one is 111111, otherwise 111111.
        type(screen, R.id.sms_verify_captcha_text, code.equals("111111") ? "222222" : "111111");
        click(screen, R.id.sms_verify_login_click);
        waitFor("error toast", () -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code keeps the screen open and logs no one in.
        assertTrue(!screen.isFinishing() && !ComponentFactory.LoginSwitch.isLoggedIn());

        type(screen, R.id.sms_verify_captcha_text, code);
        click(screen, R.id.sms_verify_login_click);
        assertLoggedInBy(screen, UserLoginInfo.PLATFORM_MOBILE);
        assertEquals("13900000001", UserLoginManager.getInstance().getCurrentUser().mobile);
    }

    @Test
    public void passwordResetBySmsLogsIn() throws Exception {
        LoginTestSupport.serverUser("+8613900000003");
        UserLoginManager.getInstance().startUserCenter(app, "phone", "my");
        UserCenterActivity screen = Robolectric.buildActivity(UserCenterActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        type(screen, com.qihoo360.accounts.R.id.sms_verify_send_phone, "13900000003");
        // The find-password link on the phone page switches it to the reset-by-SMS page, whose
        // save button is checked next.
        click(screen, com.qihoo360.accounts.R.id.sms_verify_send_findpwd);
        assertTrue(shows(screen, R.id.findpwd_by_mobile_savePwd_click));

        click(screen, R.id.findpwd_by_mobile_captcha_send_click);
        waitFor("SMS code", () -> AccountServer.get().lastSmsCode("+8613900000003") != null);
        type(screen, R.id.findpwd_by_mobile_captcha_text, AccountServer.get().lastSmsCode("+8613900000003"));
        type(screen, R.id.findpwd_by_mobile_savePwd_passwd_input, "secret123");
        // Saving the new password with a valid code also signs the user in.
        click(screen, R.id.findpwd_by_mobile_savePwd_click);
        assertLoggedInBy(screen, UserLoginInfo.PLATFORM_MOBILE);
    }

    @Test
    public void weChatSignInThenPhoneBoundAfterCountryChosen() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        SocializeLoginActivity screen = Robolectric.buildActivity(SocializeLoginActivity.class).setup().get();
        click(screen, R.id.weixin_login);
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXAPIFactory.ACTION_RESP, answer.getAction());
        WxCallbackActivity callback = Robolectric.buildActivity(WxCallbackActivity.class, answer).setup().get();
        // The callback activity finishes itself once it has handed the answer on.
        assertTrue(callback.isFinishing());
        assertTrue(shows(screen, R.id.auth_click));

        TextView country = (TextView) screen.findViewById(R.id.qihoo_accounts_select_country_show);
        assertEquals("中国 +86", country.getText().toString());
        click(screen, R.id.qihoo_accounts_select_country_item_view);
        assertTrue(shows(screen, R.id.qihoo_accounts_select_country_list) && !shows(screen, R.id.auth_click));
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.qihoo_accounts_select_country_list);
        // Child 1 of the country list is the second entry, which changes the code shown to +852.
        list.getChildAt(1).performClick();
        assertTrue(shows(screen, R.id.auth_click));
        assertEquals("中国香港 +852",
                ((TextView) screen.findViewById(R.id.qihoo_accounts_select_country_show)).getText().toString());

        type(screen, R.id.auth_down_sms_tel_text, "12345678");
        click(screen, R.id.auth_down_sms_captcha_send_click);
        // With +852 chosen, the server keys the code as +852 followed by the eight typed digits.
        waitFor("SMS code", () -> AccountServer.get().lastSmsCode("+85212345678") != null);
        type(screen, R.id.auth_down_sms_captcha_text, AccountServer.get().lastSmsCode("+85212345678"));
        click(screen, R.id.auth_click);
        assertLoggedInBy(screen, UserLoginInfo.PLATFORM_WEIXIN);
        // The stored mobile is the typed number, without the country code.
        assertEquals("12345678", UserLoginManager.getInstance().getCurrentUser().mobile);
    }

    @Test
    public void qqAndWeiboSignInReachTheBindPage() throws Exception {
        SocializeLoginActivity weibo = Robolectric.buildActivity(SocializeLoginActivity.class).setup().get();
        // The package is not installed in this test, so this button only shows a toast.
        click(weibo, R.id.weixin_login);
        assertEquals("wechat not installed.", ShadowToast.getTextOfLatestToast());
        click(weibo, R.id.weibo_login);
        waitFor("Weibo answer", () -> shows(weibo, R.id.auth_click));

        SocializeLoginActivity qq = Robolectric.buildActivity(SocializeLoginActivity.class).setup().get();
        click(qq, R.id.qq_login);
        waitFor("QQ answer", () -> shows(qq, R.id.auth_click));
        // The top-right action on the binding page completes the login without binding a phone.
        click(qq, R.id.qihoo_accounts_top_right);
        assertLoggedInBy(qq, UserLoginInfo.PLATFORM_QQ);
    }

    @Test
    public void knownQqAccountBindsPhoneOnlyWithItsSmsCode() throws Exception {
        SocializeLoginActivity first = signIn(R.id.qq_login);
        click(first, R.id.qihoo_accounts_top_right);
        assertLoggedInBy(first, UserLoginInfo.PLATFORM_QQ);

        SocializeLoginActivity screen = signIn(R.id.qq_login);
        type(screen, R.id.auth_down_sms_tel_text, "13698765432");
        click(screen, R.id.auth_down_sms_captcha_send_click);
        waitFor("SMS code", () -> AccountServer.get().lastSmsCode("+8613698765432") != null);
        type(screen, R.id.auth_down_sms_captcha_text, "000000");
        click(screen, R.id.auth_click);
        // Waits for the error toast before the recorded code is typed.
        waitFor("error toast", () -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(screen, R.id.auth_down_sms_captcha_text, AccountServer.get().lastSmsCode("+8613698765432"));
        click(screen, R.id.auth_click);
        assertLoggedInBy(screen, UserLoginInfo.PLATFORM_QQ);
        // On this second sign-in the bound number becomes the user's mobile.
        assertEquals("13698765432", UserLoginManager.getInstance().getCurrentUser().mobile);
    }

    @Test
    public void weChatUserKeepsOneAccount() throws Exception {
        SocializeLoginActivity first = signIn(R.id.weixin_login);
        click(first, R.id.qihoo_accounts_top_right);
        assertLoggedInBy(first, UserLoginInfo.PLATFORM_WEIXIN);
        // The account id from the first login, compared after the second.
        String qid = UserLoginManager.getInstance().getCurrentUser().qid;

        SocializeLoginActivity again = signIn(R.id.weixin_login);
        click(again, R.id.qihoo_accounts_top_right);
        assertLoggedInBy(again, UserLoginInfo.PLATFORM_WEIXIN);
        // A second sign-in through weixin_login lands on the same qid instead of creating a new
        // account.
        assertEquals(qid, UserLoginManager.getInstance().getCurrentUser().qid);
    }
}
