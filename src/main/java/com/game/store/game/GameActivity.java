package com.game.store.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.game.store.R;
import com.game.store.modulation.fragment.CardListFragment;
import com.game.store.modulation.fragment.CardPageParser;
import com.game.store.modulation.fragment.impl.BaseListView;

/**
 * The game screen, opened by LaunchRouter for the GAME action, a GameActivity component and the
 * "game" deep-link page (whose parameters arrive as string extras).
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.zalsabex.manager.SkinThemeManager.getThemeStyle(true)); // the current skin, day or night
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_activity);
        BaseListView gameList = new BaseListView(this);
        gameList.setResponseParser(new CardPageParser(gameList.getListView()));
        ((ViewGroup) findViewById(R.id.game_content)).addView(gameList);
        gameList.load(CardListFragment.getListUrl("game"), true, true);
    }
}
