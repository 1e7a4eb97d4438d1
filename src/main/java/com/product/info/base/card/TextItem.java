/*
 * Wraps a plain string in a card of type 4 without any JSON. create stamps start and end time with
 * the current clock and goes through parse to initText. initText sets the common card fields from
 * tData and stores the text.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

public class TextItem extends CardTemplate {
    private static final String TAG = TextItem.class.getSimpleName();
    public String text;

    public static CardTemplate create(Context context, TemplateData tData, String text) {
        TextItem data = new TextItem();
        // The clock is read twice, so endTime can be slightly later than startTime.
        return data.parse(context, System.currentTimeMillis(), System.currentTimeMillis(), tData, text);
    }

    private CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, String text) {
        CardTemplate item = initText(context, 4, startTime, endTime, tData, text);
        if (item != null) {
            return item;
        }
        return null;
    }

    /**
     * initText is public, so callers can re-initialize an existing TextItem. It does not set
     * pageIndex.
     */
    public CardTemplate initText(Context context, int cardType, long startTime, long endTime, TemplateData tData, String text) {
        state = 0;
        this.cardType = cardType;
        this.startTime = startTime;
        this.endTime = endTime;
        // tData must not be null, because channel and source are read from it directly.
        channel = tData.channel;
        source = tData.source;
        this.text = text;
        return this;
    }
}
