/*
 * Shows a NewsPhotoItem as title, source and a photo count above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.NewsPhotoItem;

/** View of card type 23 (NewsPhotoItem): its fields and items. */
public class ContainerCard23 extends ContainerBase {

    public ContainerCard23(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        NewsPhotoItem c = (NewsPhotoItem) template;
        // newsPics must not be null; a list of three pictures gives "3 photos". The pictures
        // themselves are not drawn.
        return new String[]{c.newsTitle, c.newsSource, c.newsPics.size() + " photos"};
    }
}
