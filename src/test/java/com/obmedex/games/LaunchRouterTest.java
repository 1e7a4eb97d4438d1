/*
 * Checks that LaunchRouter.resolveLaunchTarget maps each kind of launch intent to a numeric code
 * and a target screen, and that the manifest's launcher entry goes through the same routing. Each
 * routing case starts a bare host activity, calls the router, advances the main looper, and then
 * reads the next started activity from the host's shadow. Every case also expects the host to be
 * finishing. Small static helpers build the intents, adding source bounds or an explicit
 * component.
 */
package com.obmedex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import com.game.store.LauncherActivity;
import com.game.store.game.GameActivity;
import com.game.store.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchRouterTest {

    /**
     * Source bounds are attached through bounded(). The cases that return 2, 3, 4 and 5 below all
     * carry them, while an empty intent without bounds returns 1.
     */
    private static final Rect BOUNDS = new Rect(0, 0, 10, 10);

    /** Routes the intent on a started screen and returns the code and the opened screen's intent. */
    private Object[] route(Intent intent) {
        // A created, not resumed, plain activity is enough as the host. The router receives it,
        // and the test then checks that it was asked to finish.
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        int code = new LaunchRouter().resolveLaunchTarget(host, intent);
        // Advancing the main looper by 2 s runs any start the router posted with a delay of up to
        // that long, before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing opened for code " + code, next);
        assertTrue(host.isFinishing());
        // Index 0 holds the boxed int code and index 1 the started Intent.
        return new Object[] {code, next};
    }

    private void assertRoute(Intent intent, int code, Class<?> screen) {
        Object[] result = route(intent);
        // The int argument is autoboxed to Integer, so it is compared by value with the boxed code
        // in result[0].
        assertEquals(code, result[0]);
        assertEquals(screen.getName(), ((Intent) result[1]).getComponent().getClassName());
    }

    private static Intent bounded(Intent intent) {
        intent.setSourceBounds(BOUNDS);
        return intent;
    }

    /**
     * Builds an ACTION_MAIN intent aimed at the given class name in the com.game.store package,
     * with source bounds. The class name is only matched as a string, as the GameActivity case
     * passes a name outside the game subpackage.
     */
    private static Intent main(String className) {
        return bounded(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.game.store", className)));
    }

    @Test
    public void eachRouteReturnsItsCodeAndOpensItsScreen() {
        // With no extras, data or bounds, the route falls back to code 1 and the home screen. A
        // src_type extra of "12" comes back as the code itself.
        assertRoute(new Intent(), 1, MainActivity.class);
        assertRoute(new Intent().putExtra("src_type", "12"), 12, MainActivity.class);
        // The two MAIN intents differ only in their target class: the launcher class gives 2, and
        // the name ending in GameActivity gives 3 and the game screen.
        assertRoute(main(LauncherActivity.class.getName()), 2, MainActivity.class);
        assertRoute(main("com.game.store.GameActivity"), 3, GameActivity.class);
        // Bounds alone give 4. Bounds plus the custom GAME action give 5 and the game screen.
        assertRoute(bounded(new Intent()), 4, MainActivity.class);
        assertRoute(bounded(new Intent("android.intent.action.GAME")), 5, GameActivity.class);
        // The start_page link gives 6. A launcherType of 1 with a JSON extra holding an address
        // gives 7 and the game screen. A launcherType of 2 with the link as data gives 8.
        assertRoute(new Intent(Intent.ACTION_VIEW, Uri.parse("gamestore://start_page")), 6, MainActivity.class);
        assertRoute(new Intent().putExtra("launcherType", 1).putExtra("extra", "{\"address\":\"gamestore://game\"}"),
                7, GameActivity.class);
        assertRoute(new Intent().putExtra("launcherType", 2).setData(Uri.parse("gamestore://start_page")), 8, MainActivity.class);
    }

    @Test
    public void deepLinkOpensItsPageWithItsParametersAndAnUnknownPageFallsBackHome() {
        // The srcType query value becomes the returned code (15) and the link's host picks the
        // screen. The other query parameters arrive as string extras, decoded, so %26 becomes &.
        Object[] result = route(new Intent(Intent.ACTION_VIEW, Uri.parse("gamestore://game?srcType=15&id=42&q=a%26b")));
        assertEquals(15, result[0]);
        Intent opened = (Intent) result[1];
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("42", opened.getStringExtra("id"));
        assertEquals("a&b", opened.getStringExtra("q"));

        // A host the router does not know keeps the default code 1 and opens home.
        assertRoute(new Intent(Intent.ACTION_VIEW, Uri.parse("gamestore://nowhere?id=1")), 1, MainActivity.class);
    }

    @Test
    public void launcherFromTheManifestOpensHomeAndADeepLinkOpensItsPage() {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the launch intent that the package manager derives from the manifest, so the real
        // manifest entry is exercised.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        launch.setSourceBounds(BOUNDS);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // the launch screen stays for 2 s
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        // At 1.9 s nothing has started yet. The next 100 ms brings the total to exactly 2 s, and
        // the home screen must start then.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("gamestore://game?id=9"));
        // Resolving the VIEW intent shows that the manifest sends this link to the launcher
        // activity. The resolved class is then set on the intent before a new launcher activity
        // receives it.
        ResolveInfo target = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(LauncherActivity.class.getName(), target.activityInfo.name);
        view.setClassName(context, target.activityInfo.name);
        launcher = Robolectric.buildActivity(LauncherActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("9", opened.getStringExtra("id"));
    }
}
