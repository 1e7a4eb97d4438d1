/*
 * Builds a liked-app card. create hands the JSON to parse, which runs the inherited init with card
 * type 18 and then adds the like flag and package name to the object init returned.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class AppLike extends AppCardItem {
    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        AppLike data = new AppLike();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private AppLike parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        AppLike item = (AppLike) super.init(context, 18, startTime, endTime, tData, json);

        if (item != null) {
            // isLike is true only when "isLike" equals 1; a missing key reads as 0, giving false.
            item.isLike = json.optInt("isLike") == 1 ? true : false;
            item.packageName = json.optString("pname");
            return item;
        }
        return null;
    }

}
