/*
 * Shows a UserComment as user name, content and creation-time lines above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.UserComment;

/** View of card type 16 (UserComment): its fields and items. */
public class ContainerCard16 extends ContainerBase {

    public ContainerCard16(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // createTime is shown as the stored string, with no formatting; a template that is not a
        // UserComment throws ClassCastException.
        UserComment c = (UserComment) template;
        return new String[]{c.username, c.content, c.createTime};
    }
}
