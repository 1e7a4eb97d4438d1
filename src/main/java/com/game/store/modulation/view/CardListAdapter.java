/*
 * Keeps its own copy of the card list and maps each card type to a ListView view type, so a
 * recycled row is only reused for a card of the same type.
 */
package com.game.store.modulation.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.view.CardViewRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows parsed cards, each through the view class that CardViewRegistry holds for its card type
 * (a plain ContainerBase for a type without one).
 */
public class CardListAdapter extends BaseAdapter {
    private final List<CardTemplate> cards = new ArrayList<>();

    public void setCards(List<CardTemplate> list) {
        // Copies the list, so later changes to the caller's list show up only after another
        // setCards.
        cards.clear();
        cards.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public CardTemplate getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One slot for each registered type, plus slot 0, which getItemViewType gives for an index
        // of -1.
        return CardViewRegistry.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return CardViewRegistry.indexOf(getItem(position).cardType) + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardTemplate card = getItem(position);
        View view = convertView;
        if (view == null) {
            view = CardViewRegistry.createView(parent.getContext(), card.cardType);
        }
        // A null view, or one that is not a ContainerBase, is replaced by a plain ContainerBase.
        if (!(view instanceof ContainerBase)) {
            view = new ContainerBase(parent.getContext());
        }
        ((ContainerBase) view).bind(card);
        return view;
    }
}
