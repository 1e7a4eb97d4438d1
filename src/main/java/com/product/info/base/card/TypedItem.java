/*
 * Adds an integer type to the app card item. create passes the JSON to parse, which runs the
 * inherited init with card type 19 and then reads "type", defaulting to 1.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class TypedItem extends AppCardItem {
    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TypedItem data = new TypedItem();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private TypedItem parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TypedItem item = (TypedItem) super.init(context, 19, startTime, endTime, tData, json);
        // A missing or non-numeric "type" gives 1.
        type = json.optInt("type", 1);
        return item;
    }
    public int type;
}
