/*
 * Shows a TopicInfo as topic name, source label and comment count above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.TopicInfo;

/** View of card type 25 (TopicInfo): its fields and items. */
public class ContainerCard25 extends ContainerBase {

    public ContainerCard25(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // fromLabel and commentCount are shown with no label; a template that is not a TopicInfo
        // throws ClassCastException.
        TopicInfo c = (TopicInfo) template;
        return new String[]{c.topicName, c.fromLabel, c.commentCount};
    }
}
