package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

/**
 * Card of template type 1: base init with its "items"; null when the base init fails.
 */
public class CardBuilder1 extends CardTemplate {

    public static CardTemplate create(Context mContext, long cardId, long catId, TemplateData data, JSONObject jo) {
        return new CardBuilder1().init(mContext, 1, cardId, catId, data, jo);
    }
}
