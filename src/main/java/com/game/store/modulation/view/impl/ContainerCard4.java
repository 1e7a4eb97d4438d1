/*
 * Gives the shared container view the single text line of a TextItem card.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.TextItem;

/** View of card type 4 (TextItem): its fields and items. */
public class ContainerCard4 extends ContainerBase {

    public ContainerCard4(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        TextItem c = (TextItem) template;
        // One line only: the item's text, passed on as it stands.
        return new String[]{c.text};
    }
}
