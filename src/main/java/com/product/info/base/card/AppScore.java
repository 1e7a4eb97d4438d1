/*
 * Builds an app-score card with name, icon and score text read from the top-level JSON. parse
 * first runs the inherited init with type 14 and returns null when init does. Otherwise it fills
 * this instance's fields and stat record and returns init's result.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class AppScore extends CardTemplate {
    private static final String TAG = AppScore.class.getSimpleName();
    public String softName;
    public String logoUrl;
    public String score;
    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        AppScore data = new AppScore();
        return data.parse(context, startTime, endTime, tData, json);
    }
    private AppScore parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        AppScore item = (AppScore) super.init(context, 14, startTime, endTime, tData, json);
        if (item != null) {
            // optString turns missing keys into empty strings, so these fields are not null after
            // a successful parse.
            softName = json.optString("soft_name");
            logoUrl = json.optString("logo_url");
            score = json.optString("score");
            cardType = 14;
            stat.type = cardType;
            stat.packageName = json.optString("pname");
            stat.softId = json.optString("soft_id");
            return item;
        }
        return null;
    }
}
