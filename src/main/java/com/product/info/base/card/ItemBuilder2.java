package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.data.TemplateData;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.model.BaseTemplateItem;

import org.json.JSONObject;

/**
 * App item of template type 2001; null when the JSON is null or fill fails.
 */
public class ItemBuilder2 extends BaseTemplateItem {

    public static ItemTemplate create(Context mContext, ItemTemplate parent, long cardId, long catId, TemplateData data, JSONObject template) {
        return template == null ? null : new ItemBuilder2().fill(mContext, parent, cardId, catId, data, template);
    }

    public ItemBuilder2() {
        templateType = 2001;
    }
}
