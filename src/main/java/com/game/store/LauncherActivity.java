package com.game.store;

import android.app.Activity;
import android.os.Bundle;

import com.obmedex.games.LaunchRouter;

/**
 * The launcher screen: routes the launch to its target screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LaunchRouter().resolveLaunchTarget(this, getIntent());
    }
}
