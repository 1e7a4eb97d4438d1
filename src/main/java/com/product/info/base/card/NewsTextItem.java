/*
 * Parses a news entry with NewsItem.parse and then retags it as card type 24.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class NewsTextItem extends NewsItem {
    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        NewsTextItem data = new NewsTextItem();
        CardTemplate template = data.parse(context, startTime, endTime, tData, json);
        template.cardType = 24;
        // parse returns data itself, so data.cardType already reads 24 here and stat gets the new
        // type.
        template.stat.type = data.cardType;
        return template;
    }
}
