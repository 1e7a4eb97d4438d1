/*
 * Supplies the text lines of a TopicDetail card to the shared container view, which handles the
 * rest of the card.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.TopicDetail;

/** View of card type 27 (TopicDetail): its fields and items. */
public class ContainerCard27 extends ContainerBase {

    public ContainerCard27(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        TopicDetail c = (TopicDetail) template;
        // Three lines in display order: topic name, source label, comment count.
        return new String[]{c.topicName, c.fromLabel, c.commentCount};
    }
}
