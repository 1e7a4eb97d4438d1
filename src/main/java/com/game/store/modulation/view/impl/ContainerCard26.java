/*
 * Shows a TopicAlbum as its album name and a topic count above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.TopicAlbum;

/** View of card type 26 (TopicAlbum): its fields and items. */
public class ContainerCard26 extends ContainerBase {

    public ContainerCard26(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // topics must not be null; an album with four topics gives "4 topics".
        TopicAlbum c = (TopicAlbum) template;
        return new String[]{c.albumName, c.topics.size() + " topics"};
    }
}
