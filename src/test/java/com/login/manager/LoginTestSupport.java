package com.login.manager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.component.factory.ComponentFactory;
import com.component.login.LoginStateListener;
import com.component.login.UserLoginInfo;
import com.gamestore.server.UserServer;
import com.product.info.consts.ApiConfig;
import com.qihoo360.accounts.api.AccountServer;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Shared steps of the login tests. The login manager is a process-wide singleton, and Robolectric
 * keeps static state between tests while it makes a new Application for each: fresh() drops the
 * singleton left by an earlier test and has the app's LoginSwitch set it up again for this one.
 */
public final class LoginTestSupport {

    private LoginTestSupport() {
    }

    /** The user server on 127.0.0.1, with the app pointed at it. */
    public static UserServer startUserServer() throws Exception {
        UserServer server = new UserServer();
        System.setProperty(ApiConfig.BASE_URL_KEY, server.getBaseUrl());
        return server;
    }

    public static void stopUserServer(UserServer server) {
        System.clearProperty(ApiConfig.BASE_URL_KEY);
        if (server != null) {
            server.stop();
        }
    }

    /** A login manager for this test's application, set up through the app's LoginSwitch. */
    public static void fresh() throws Exception {
        drop();
        ComponentFactory.LoginSwitch.init();
    }

    /** Forgets the login manager, so that the next application makes its own. */
    public static void drop() throws Exception {
        Field instance = UserLoginManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Signs the phone up at the account server (by SMS code) and returns its user with q and t. */
    public static JSONObject serverUser(String account) throws Exception {
        AccountServer server = AccountServer.get();
        server.call("sendSmsLoginCode", params("account", account), null);
        return server.call("loginBySmsCode",
                params("account", account, "smscode", server.lastSmsCode(account)), null).body.getJSONObject("user");
    }

    /**
     * Logs the phone in as a mobile login through the login manager and returns its qid. The main
     * looper runs one task at a time until the login is finished, so the test sees the login before
     * the work that follows it (such as the likes fetched on it).
     */
    public static String login(String account) throws Exception {
        JSONObject user = serverUser(account);
        UserTokenInfo token = UserTokenInfo.fromUser(account, user);
        token.mPlantformName = UserLoginInfo.PLATFORM_MOBILE;
        UserLoginManager.getInstance().completeLogin(token, null, false);
        long end = System.currentTimeMillis() + 10000;
        while (!ComponentFactory.LoginSwitch.isLoggedIn() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(ComponentFactory.LoginSwitch.isLoggedIn());
        return user.getString("qid");
    }

    public static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Records what login listeners hear: "true:source" / "false:source", "change:qid". */
    public static class Recorder implements LoginStateListener {
        public final List<String> events = new ArrayList<String>();

        @Override
        public void onLoginStateChange(boolean isLogined, Object source) {
            events.add(isLogined + ":" + source);
        }

        @Override
        public void onLoginChange(UserLoginInfo userLoginInfo) {
            events.add("change:" + userLoginInfo.qid);
        }
    }
}
