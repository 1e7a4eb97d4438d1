/*
 * Shows a CommentDetail as user name, content and a reply count above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.CommentDetail;

/** View of card type 15 (CommentDetail): its fields and items. */
public class ContainerCard15 extends ContainerBase {

    public ContainerCard15(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        CommentDetail c = (CommentDetail) template;
        // replyList must not be null; a list of three replies gives the line "3 replies".
        return new String[]{c.username, c.content, c.replyList.size() + " replies"};
    }
}
