/*
 * Shows a NewsTextItem as title, source and comment-count lines above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.NewsTextItem;

/** View of card type 24 (NewsTextItem): its fields and items. */
public class ContainerCard24 extends ContainerBase {

    public ContainerCard24(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // Same lines as card type 22, but cast to NewsTextItem; any other template throws
        // ClassCastException.
        NewsTextItem c = (NewsTextItem) template;
        return new String[]{c.newsTitle, c.newsSource, c.commentCount};
    }
}
