/*
 * Drives the login manager end to end under Robolectric, against a local user server and the
 * account server. setUp starts the user server and points the app at it. tearDown clears that and
 * drops the manager singleton, so the next test's Application builds its own. storeSession plants
 * a session in preferences and restart picks it up: it rebuilds the manager through the app's
 * LoginSwitch, attaches the Recorder and starts it. The assertions then read preferences, the HTTP
 * cookie store, the WebView CookieManager and the recorded listener events.
 */
package com.login.manager;

import static com.login.manager.LoginTestSupport.login;
import static com.login.manager.LoginTestSupport.serverUser;
import static com.login.manager.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import com.component.factory.ComponentFactory;
import com.component.factory.ComponentSettings;
import com.component.login.UserLoginInfo;
import com.gamestore.server.UserServer;
import com.login.account.TokenCodec;
import com.qihoo360.accounts.api.AccountServer;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginManagerTest {

    private Application app;
    private UserServer userServer;
    /**
     * A new Recorder comes with each test instance, so its event list starts empty in every test;
     * restart adds it before start so the auto-login events are caught.
     */
    private final LoginTestSupport.Recorder recorder = new LoginTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userServer = LoginTestSupport.startUserServer();
    }

    @After
    public void tearDown() throws Exception {
        // stopUserServer accepts a null server, which loginFinishesWhenProfileFetchFails leaves
        // behind after stopping its own.
        LoginTestSupport.stopUserServer(userServer);
        LoginTestSupport.drop();
    }

    /**
     * Writes the preference keys the manager reads when it starts again; q and t are stored as one
     * qt2 value joined by TokenCodec, which splitQt takes apart later.
     */
    private void storeSession(String account, String qid, String q, String t) {
        PreferenceStore.putString(app, "account", account);
        PreferenceStore.putString(app, "qid", qid);
        PreferenceStore.putString(app, "qt2", new TokenCodec(app).joinQt(q, t));
        PreferenceStore.putString(app, "platform", UserLoginInfo.PLATFORM_MOBILE);
    }

    /** The app starts its login again: session read from preferences, listener added, start. */
    private void restart() throws Exception {
        LoginTestSupport.fresh();
        ComponentFactory.LoginSwitch.addLoginStateListener(recorder);
        ComponentFactory.LoginSwitch.start();
    }

    private static Cookie cookie(String name) {
        for (Cookie c : ComponentSettings.getCookieStore().getCookies()) {
            if (c.getName().equals(name) && "127.0.0.1".equals(c.getDomain())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void storedSessionIsRefreshedSharedWithHttpAndWebViewThenLoggedOut() throws Exception {
        // The phone is signed up at the account server first, so the stored q and t form a session
        // the refresh can succeed with.
        JSONObject user = serverUser("+8613800000011");
        storeSession(user.getString("username"), user.getString("qid"), user.getString("q"), user.getString("t"));
        // Kept to show that the refresh writes a new qt2 instead of keeping the stored one.
        String storedQt = PreferenceStore.getString(app, "qt2");

        restart();
        // True already after start, from the stored session alone; the refresh result comes later
        // as the true:autoLogin event.
        assertTrue(ComponentFactory.LoginSwitch.isLoggedIn());
        waitFor("refreshed session", () -> recorder.events.contains("true:autoLogin"));

        String qt = PreferenceStore.getString(app, "qt2");
        assertNotEquals(storedQt, qt);
        // The mobile preference holds the number without the +86 prefix that was passed to
        // serverUser.
        assertEquals("13800000011", PreferenceStore.getString(app, "mobile"));
        // the user server answers only requests that carry the login cookies
        assertEquals(userServer.getBaseUrl() + "/face/" + user.getString("qid") + ".png",
                PreferenceStore.getString(app, "head_pic"));
        // Index 0 of splitQt is q, which must show up as the Q cookie both in the HTTP cookie
        // store and in the WebView cookies.
        String q = TokenCodec.splitQt(qt)[0];
        assertEquals(q, cookie("Q").getValue());
        assertEquals(user.getString("qid"), cookie("qid").getValue());
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("Q=" + q));
        UserLoginManager.getInstance().notifyLoginChange();
        assertEquals("change:" + user.getString("qid"), recorder.events.get(recorder.events.size() - 1));

        UserLoginManager.getInstance().logout();
        assertFalse(ComponentFactory.LoginSwitch.isLoggedIn());
        // The source that logout passes prints as empty, so the last event is exactly false: with
        // nothing after the colon.
        assertEquals("false:", recorder.events.get(recorder.events.size() - 1));
        assertEquals("", PreferenceStore.getString(app, "qt2"));
        assertEquals(null, cookie("Q"));
        assertFalse(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("Q=" + q));
    }

    @Test
    public void invalidStoredSessionIsDroppedWithToast() throws Exception {
        // These q and t values are no session the account server knows, so the refresh is refused.
        storeSession("u1", "1", "not-a-session", "nothing");
        restart();
        // At first the user counts as logged in from preferences alone; waitFor then runs the main
        // looper until the refused refresh logs the user out.
        assertTrue(ComponentFactory.LoginSwitch.isLoggedIn());
        waitFor("dropped session", () -> !ComponentFactory.LoginSwitch.isLoggedIn());
        assertEquals(app.getString(R.string.user_center_select_account_expired), ShadowToast.getTextOfLatestToast());
        // The first event the Recorder heard is the failed auto-login, with no true event before
        // it.
        assertEquals("false:autoLogin", recorder.events.get(0));
        assertEquals("", PreferenceStore.getString(app, "qt2"));
    }

    @Test
    public void loginFinishesWhenProfileFetchFails() throws Exception {
        // With the user server down the profile fetch fails, but the account server still answers,
        // so the login must still finish and store qt2.
        userServer.stop();
        userServer = null;
        LoginTestSupport.fresh();
        login("+8613800000012");
        assertTrue(ComponentFactory.LoginSwitch.isLoggedIn());
        assertNotEquals("", PreferenceStore.getString(app, "qt2"));
    }

    @Test
    public void accountTestHelpersGetTheirReplies() throws Exception {
        LoginTestSupport.fresh();
        UserLoginManager manager = UserLoginManager.getInstance();
        // Before the phone is signed up, the check shows one toast; after serverUser signs it up,
        // the same call shows the other.
        manager.checkAccountExist(app);
        waitFor("free account", () -> "可注册".equals(ShadowToast.getTextOfLatestToast()));
        serverUser("+8613900000002");
        manager.checkAccountExist(app);
        waitFor("existing account", () -> "帐号已存在".equals(ShadowToast.getTextOfLatestToast()));

        login("+8613800000013");
        // The test reads the nickname back from the account server's profile for the current
        // user's q and t, and keeps retrying until it matches.
        manager.modifyNickName(app);
        String[] qt = TokenCodec.splitQt(manager.getCurrentUser().qt);
        waitFor("new nickname",
                () -> "12ddsaew3455621".equals(AccountServer.get().profile(qt[0], qt[1]).optString("nickname")));
    }
}
