/*
 * Shows a StarRating as its score and one line of star counts, from five stars down to one.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.StarRating;

/** View of card type 17 (StarRating): its fields and items. */
public class ContainerCard17 extends ContainerBase {

    public ContainerCard17(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        StarRating c = (StarRating) template;
        // Counts of 10, 5, 2, 1 and 0 give the line "10 / 5 / 2 / 1 / 0".
        return new String[]{c.score, c.fiveStarCount + " / " + c.fourStarCount + " / " + c.threeStarCount + " / " + c.twoStarCount + " / " + c.oneStarCount};
    }
}
