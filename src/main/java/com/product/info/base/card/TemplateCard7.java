/*
 * Creates a card of type 7 by passing every argument to the inherited init; it adds no fields of
 * its own, so the result is whatever init returns, null included.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class TemplateCard7 extends CardTemplate {
    private static final String TAG = TemplateCard7.class.getSimpleName();

    /**
     * Each call makes a fresh instance, so no state is shared between cards.
     */
    public static CardTemplate create(Context mContext, long cardId, long catId, TemplateData data, JSONObject jo) {
        TemplateCard7 item = new TemplateCard7();
        return item.build(mContext, cardId, catId, data, jo);
    }

    private CardTemplate build(Context mContext, long cardId, long catId, TemplateData data, JSONObject jo) {
        CardTemplate card = super.init(mContext, 7, cardId, catId, data, jo);
        if (card != null) {
            return card;
        }
        return null;
    }
}
