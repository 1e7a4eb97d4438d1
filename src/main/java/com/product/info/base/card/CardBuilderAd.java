package com.product.info.base.card;

import com.norretro.modulation.template.item.ItemTemplate;

/**
 * An entry appended to a card's items that is not an app, such as the trailing "more" link.
 */
public class CardBuilderAd extends ItemTemplate {
    public String type;
}
