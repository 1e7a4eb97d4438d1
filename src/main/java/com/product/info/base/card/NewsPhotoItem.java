/*
 * Parses a news entry with NewsItem.parse and then retags it as card type 23.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class NewsPhotoItem extends NewsItem {
    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        NewsPhotoItem data = new NewsPhotoItem();
        CardTemplate template = data.parse(context, startTime, endTime, tData, json);
        template.cardType = 23;
        // parse returns data itself, so data.cardType already reads 23 here and stat gets the new
        // type.
        template.stat.type = data.cardType;
        return template;
    }
}
