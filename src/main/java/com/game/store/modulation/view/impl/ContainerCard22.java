/*
 * Shows a NewsItem as title, source and comment-count lines above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.NewsItem;

/** View of card type 22 (NewsItem): its fields and items. */
public class ContainerCard22 extends ContainerBase {

    public ContainerCard22(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // commentCount is already a string and is shown with no label; a template that is not a
        // NewsItem throws ClassCastException.
        NewsItem c = (NewsItem) template;
        return new String[]{c.newsTitle, c.newsSource, c.commentCount};
    }
}
