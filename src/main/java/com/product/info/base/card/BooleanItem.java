/*
 * Builds a boolean-flag card by running the inherited init with card type 2 and returning its
 * result. flag is not read from the JSON here, so it keeps its default of false.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class BooleanItem extends CardTemplate {
    private static final String TAG = BooleanItem.class.getSimpleName();
    public boolean flag;
    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        BooleanItem data = new BooleanItem();
        return data.parse(context, startTime, endTime, tData, json);
    }
    private CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        // A null from init passes through unchanged as null.
        CardTemplate item = super.init(context, 2, startTime, endTime, tData, json);
        if (item != null) {
            return item;
        }
        return null;
    }
}
