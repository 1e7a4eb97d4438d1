/*
 * Adds an integer type to the boolean card. The static parse runs the inherited init with card
 * type 20 and then reads "type", defaulting to 1.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class TypedBooleanItem extends BooleanItem {
    public static CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TypedBooleanItem data = new TypedBooleanItem();
        return data.parseTyped(context, startTime, endTime, tData, json);
    }

    private TypedBooleanItem parseTyped(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TypedBooleanItem item = (TypedBooleanItem) super.init(context, 20, startTime, endTime, tData, json);
        // A missing or non-numeric "type" gives 1.
        type = json.optInt("type", 1);
        return item;
    }

    public int type;
}
