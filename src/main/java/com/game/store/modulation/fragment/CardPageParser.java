package com.game.store.modulation.fragment;

import android.widget.ListView;

import com.game.store.modulation.fragment.impl.BaseListView;
import com.game.store.modulation.template.TemplateFactory;
import com.game.store.modulation.view.CardListAdapter;
import com.norretro.modulation.template.CardTemplate;

import java.util.List;

import org.json.JSONObject;

/**
 * Reads template pages for a BaseListView and shows its cards in the view's list.
 */
public class CardPageParser implements BaseListView.ResponseParser<CardTemplate> {
    private final ListView listView;
    private final CardListAdapter adapter = new CardListAdapter();

    public CardPageParser(ListView listView) {
        this.listView = listView;
        listView.setAdapter(adapter);
    }

    @Override
    public boolean isValidList(List<CardTemplate> list) {
        return list != null;
    }

    /** A missing end_state counts as the last page and errno "-1" as an error, as in PagedJsonLoader. */
    @Override
    public boolean isEndOfData(JSONObject response) {
        return response != null && !response.optString("errno", "0").equals("-1")
                && response.optString("end_state", "1").equals("1");
    }

    /** null for a failed request or an errno other than 0. */
    @Override
    public List<CardTemplate> parseItems(JSONObject response) {
        return response == null ? null : CardListFragment.parsePage(listView.getContext().getApplicationContext(), response);
    }

    @Override
    public void onItemsUpdated(List<CardTemplate> list) {
        TemplateFactory.clearFirstFlag(list);
        adapter.setCards(list);
    }
}
