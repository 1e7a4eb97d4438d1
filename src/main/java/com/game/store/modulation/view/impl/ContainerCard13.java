/*
 * Shows a CommentItem as a user-name line and a comment line above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.CommentItem;

/** View of card type 13 (CommentItem): its fields and items. */
public class ContainerCard13 extends ContainerBase {

    public ContainerCard13(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // The cast throws ClassCastException for any template that is not a CommentItem.
        CommentItem c = (CommentItem) template;
        return new String[]{c.username, c.comment};
    }
}
