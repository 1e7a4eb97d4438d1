package com.game.store.modulation.fragment;

import android.content.Context;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.game.store.modulation.template.TemplateFactory;
import com.game.store.modulation.view.CardListAdapter;
import com.norretro.modulation.fragment.BaseListFragment;
import com.norretro.modulation.fragment.ListLoader;
import com.norretro.modulation.fragment.PagedJsonLoader;
import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The home list: template pages loaded one after another from the list URL, each card drawn by
 * its registered view.
 */
public class CardListFragment extends BaseListFragment {

    /** System property with the list URL, which must hold a query ("&page=N" is appended). */
    public static final String LIST_URL_KEY = "gamestore.list.url";
    /** Placeholder used without the setting; it reaches nothing. */
    public static final String DEFAULT_LIST_URL = "http://list.gamestore.example/list?type=home";

    private final List<CardTemplate> cards = new ArrayList<>();
    private CardListAdapter adapter;

    /** The list URL from the setting, with the given list name added to its query. */
    public static String getListUrl(String list) {
        return System.getProperty(LIST_URL_KEY, DEFAULT_LIST_URL) + "&list=" + list;
    }

    @Override
    protected ListView createListView() {
        ListView list = new ListView(getActivity());
        adapter = new CardListAdapter();
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void clearViews() {
    }

    @Override
    protected void onRefreshStart() {
    }

    @Override
    protected ListLoader createLoader() {
        return new CardPageLoader(getActivity().getApplicationContext(), getListUrl("home"));
    }

    /** Parses a template page into its cards; null for an errno other than 0. */
    static List<CardTemplate> parsePage(Context context, JSONObject json) {
        return TemplateFactory.parseTemplates(context, System.currentTimeMillis(), 0, false, new TemplateData(), json);
    }

    private void onPageLoaded(List<CardTemplate> list, boolean firstPage) {
        // Page 1 may come twice (cached, then fresh): it replaces what is shown.
        if (firstPage) {
            cards.clear();
        }
        cards.addAll(list);
        TemplateFactory.clearFirstFlag(cards);
        if (adapter != null) {
            adapter.setCards(cards);
        }
        refreshList2(false);
    }

    private class CardPageLoader extends PagedJsonLoader<CardTemplate> {
        private final Context context;

        CardPageLoader(Context context, String url) {
            super(url, false, true);
            this.context = context;
        }

        @Override
        protected List<CardTemplate> parseList(JSONObject json) {
            List<CardTemplate> list = parsePage(context, json);
            return list == null ? new ArrayList<CardTemplate>() : list;
        }

        @Override
        protected void onDataLoaded(List<CardTemplate> list, int pageSize) {
            onPageLoaded(list, isFirstPage());
        }

        @Override
        protected void onError(VolleyError error) {
            refreshList2(false);
        }

        /** The state page shows instead of the list while no card is shown. */
        @Override
        public boolean hasMore() {
            return cards.isEmpty();
        }
    }
}
