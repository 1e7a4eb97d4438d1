/*
 * Shows an AppDetail as its name and a line of its tags above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;
import android.text.TextUtils;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.AppDetail;

/** View of card type 21 (AppDetail): its fields and items. */
public class ContainerCard21 extends ContainerBase {

    public ContainerCard21(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        AppDetail c = (AppDetail) template;
        // Tags are joined by spaces, e.g. rpg and online give "rpg online"; null tags give an
        // empty line, which still takes up a row.
        return new String[]{c.softName, c.tags == null ? "" : TextUtils.join(" ", c.tags)};
    }
}
