/*
 * Shows an AppScore as a name line and a score line above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.AppScore;

/** View of card type 14 (AppScore): its fields and items. */
public class ContainerCard14 extends ContainerBase {

    public ContainerCard14(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // The score string is shown as given; any template that is not an AppScore throws
        // ClassCastException.
        AppScore c = (AppScore) template;
        return new String[]{c.softName, c.score};
    }
}
