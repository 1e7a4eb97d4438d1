/*
 * Gives the shared container view the lines of a TemplateCard8 card, which is just its album name.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.TemplateCard8;

/** View of card type 8 (TemplateCard8): its fields and items. */
public class ContainerCard8 extends ContainerBase {

    public ContainerCard8(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // The cast throws ClassCastException if any other template type arrives here.
        TemplateCard8 c = (TemplateCard8) template;
        return new String[]{c.albumName};
    }
}
