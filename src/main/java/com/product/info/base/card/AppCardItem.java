package com.product.info.base.card;

import com.norretro.modulation.template.CardTemplate;

/**
 * A card about one app and whether the user likes it.
 */
public class AppCardItem extends CardTemplate {
    public boolean isLike;
    public String packageName;
}
