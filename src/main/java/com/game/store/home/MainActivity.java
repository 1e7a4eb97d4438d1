package com.game.store.home;

import android.app.Activity;
import android.os.Bundle;

import com.game.store.R;
import com.game.store.modulation.fragment.CardListFragment;

/**
 * The home screen, opened by LaunchRouter by default and for the launcher icon.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.zalsabex.manager.SkinThemeManager.getThemeStyle(true)); // the current skin, day or night
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_content, new CardListFragment()).commit();
        }
    }
}
