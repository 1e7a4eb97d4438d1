/*
 * Shows an AppLike as its package name and a like label above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.AppLike;

/** View of card type 18 (AppLike): its fields and items. */
public class ContainerCard18 extends ContainerBase {

    public ContainerCard18(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        AppLike c = (AppLike) template;
        // An isLike of true gives "Liked" and false gives "Like"; the label only shows the stored
        // flag.
        return new String[]{c.packageName, c.isLike ? "Liked" : "Like"};
    }
}
