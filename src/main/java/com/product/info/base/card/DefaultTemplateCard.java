/*
 * Builds a content item from a JSON template by creating a new instance, setting its template type
 * and handing parsing to the inherited fill, whose BaseTemplateItem override also refreshes the
 * extra info. Callers get null when no template is given or fill yields nothing.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.item.ItemTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.product.info.base.card.model.BaseTemplateItem;
import com.qihoo.utils.LogUtils;

import org.json.JSONObject;

public class DefaultTemplateCard extends BaseTemplateItem {
    private static final String TAG = DefaultTemplateCard.class.getSimpleName();
    private static final boolean DEBUG = LogUtils.isEnable();

    /**
     * Returns the result of fill, which need not be the new card itself; a null template skips
     * construction entirely and debug logging runs only on success.
     */
    public static ItemTemplate create(Context mContext, ItemTemplate parent, long cardId, long catId, TemplateData data, JSONObject template) {
        if (template != null) {
            DefaultTemplateCard card = new DefaultTemplateCard();
            ItemTemplate item = card.fill(mContext, parent, cardId, catId, data, template);
            if (item != null) {
                if (DEBUG) {
                    LogUtils.d(TAG, TAG + " created");
                }
                return item;
            }
        }
        return null;
    }

    public DefaultTemplateCard() {
        templateType = 1001;
    }
}
