/*
 * Tests the like helper the app puts into ComponentFactory, driven as a user would drive it:
 * tapping like on a package, logging in through the login manager, and watching the local user
 * server's like list change. Each test starts the user server and builds a plain Activity as the
 * screen. register binds the package to that screen with callbacks that fill the liked and unliked
 * lists. A tap made while logged out opens the login activity and waits for the next login.
 * tearDown stops the server and drops the login manager.
 */
package com.obmedex.business.like;

import static com.login.manager.LoginTestSupport.login;
import static com.login.manager.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.component.factory.ComponentFactory;
import com.component.like.LikeService;
import com.gamestore.server.UserServer;
import com.login.SocializeLoginActivity;
import com.login.manager.LoginTestSupport;
import com.login.manager.UserLoginManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LikeHelperTest {

    private static final String PNAME = "com.example.game";

    private UserServer userServer;
    private LikeService likes;
    private Activity screen;
    /**
     * The helper's callbacks append the package name here, and the tests wait on these lists.
     */
    private final List<String> liked = new ArrayList<String>();
    private final List<String> unliked = new ArrayList<String>();

    /** No login manager is left from earlier tests: the app's start makes its own, which its like helper hears. */
    @BeforeClass
    public static void forgetLoginManager() throws Exception {
        LoginTestSupport.drop();
    }

    @Before
    public void setUp() throws Exception {
        userServer = LoginTestSupport.startUserServer();
        likes = ComponentFactory.likeHelper;
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        LoginTestSupport.stopUserServer(userServer);
        LoginTestSupport.drop();
    }

    /** The app screen (re)binds the package, as it does whenever it shows. */
    private void register() {
        // The lists are cleared after binding, so any callback fired while binding is not counted.
        likes.register(screen, PNAME, liked::add, unliked::add);
        liked.clear();
        unliked.clear();
    }

    @Test
    public void likeWhileLoggedOutLogsInFirstThenLikeAndUnlikeReachTheServer() throws Exception {
        register();
        likes.checkLoginAndLike(PNAME);
        // While logged out, the tap starts SocializeLoginActivity from the screen and no like
        // callback fires.
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(SocializeLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(liked.isEmpty());

        String qid = login("+8613800000021");
        // The screen binds again, as it does when it shows after login, and then the pending like
        // completes.
        register();
        waitFor("pending like", () -> liked.contains(PNAME));
        assertTrue(userServer.likesOf(qid).contains(PNAME));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        // A second tap on a package that is already liked unlikes it.
        likes.checkLoginAndLike(PNAME);
        waitFor("unlike", () -> unliked.contains(PNAME));
        assertFalse(userServer.likesOf(qid).contains(PNAME));

        // the likes fetched on the next login make a tap made while logged out an unlike
        liked.clear();
        // Liked again, so that the server holds the package before the logout.
        likes.checkLoginAndLike(PNAME);
        waitFor("like again", () -> liked.contains(PNAME));
        UserLoginManager.getInstance().logout();
        register();
        likes.checkLoginAndLike(PNAME);
        login("+8613800000021");
        // The result arrives only after login, so the wait is on the server's list instead of the
        // callbacks.
        waitFor("pending unlike", () -> !userServer.likesOf(qid).contains(PNAME));
    }

    @Test
    public void likeCanBeRetriedAfterAFailedRequest() throws Exception {
        String qid = login("+8613800000022");
        register();
        // With the server stopped, the like request fails.
        userServer.stop();
        likes.checkLoginAndLike(PNAME);
        // The looper runs for a fixed second instead of waiting on a condition, because the
        // expected result is that no callback arrives.
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(liked.isEmpty());

        // A new server; startUserServer also points the app at the new server's base URL.
        userServer = LoginTestSupport.startUserServer();
        // Each round of waitFor may tap again, so the test keeps retrying the like until a
        // callback arrives.
        waitFor("like after retry", () -> {
            // no tap once liked: it would unlike
            if (!liked.contains(PNAME)) {
                likes.checkLoginAndLike(PNAME);
            }
            return liked.contains(PNAME);
        });
        assertTrue(userServer.likesOf(qid).contains(PNAME));
    }
}
