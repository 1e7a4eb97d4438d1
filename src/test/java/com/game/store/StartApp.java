/*
 * Boots the app in Robolectric the way a home-screen tap does and writes the view tree of the
 * screen it reaches to standard out. start() resolves the manifest's launch intent and builds that
 * Activity. It then lets the main looper run two seconds so the launcher can start the next
 * screen, builds that screen visible, and polls until its loading view is gone. print() walks the
 * tree depth first, one line per view, adding two spaces of indent per level.
 */
package com.game.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would (the Application, then the launcher Activity that the manifest
 * names, tapped on the home screen) and prints the view tree of the screen it opens.
 * Not a test: run it with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Gives the intent the icon bounds a launcher tap would supply, a 96 by 96 square at the
        // origin.
        launch.setSourceBounds(new Rect(0, 0, 96, 96));
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Advances the main looper's clock two seconds, so delayed posts the launcher made, such
        // as starting the next screen, get to run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // The intent the launcher started; if it started none this is null and the next statement
        // throws.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // visible() attaches the window so the views are laid out and print() reports real sizes
        // rather than 0x0.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        // the list's answer comes back from Volley's thread: idle until the first page has left the loading view
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            View loading = screen.findViewById(R.id.RefreshLinear_layout);
            if (loading == null || !loading.isShown()) {
                break;
            }
        }
        System.out.println("launcher " + launcher.getClass().getName() + " opened " + screen.getClass().getName());
        print(screen.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Only ids defined in resources have entry names; for ids made at run time this
                // lookup throws, and the raw number is printed instead.
                line.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" id=").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        line.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
