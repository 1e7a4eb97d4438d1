/*
 * Builds an app-detail card from the first entry of the response's "items" array. It copies that
 * entry's string fields onto inherited fields and fills the stat record with the same id, package
 * and card type. The static parse makes a fresh instance and hands the JSON to parseItems, which
 * returns that instance whether or not an entry was read.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDetail extends BaseAppDetail {
    public int type;

    public static CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        AppDetail data = new AppDetail();
        return data.parseItems(context, startTime, endTime, tData, json);
    }

    private CardTemplate parseItems(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        JSONArray items = json.optJSONArray("items");
        // With an empty array nothing is read, and the card keeps its default field values.
        if (items.length() > 0) {
            try {
                JSONObject item;
                item = items.optJSONObject(0);
                this.item = item;
                softId = item.optString("soft_id");
                packageName = item.optString("pname");
                softName = item.optString("soft_name");
                logoUrl = item.optString("logo_url");
                voteScores = item.optString("vote_scores");
                apkMd5 = item.optString("apk_md5");
                signatureMd5 = item.optString("signature_md5");
                downloadUrl = item.optString("download_url");
                apkSize = item.optString("apk_size");
                tagKeyWords = item.optString("tag_key_words");
                style = item.optString("style");
                JSONArray ary = item.optJSONArray("tags");
                // A missing "tags" key becomes an empty array, so tags ends up a zero-length array
                // rather than staying unset.
                if (ary == null) ary = new JSONArray();
                this.tags = new String[ary.length()];
                for (int idx = 0; idx < ary.length(); idx++) {
                    // If getString throws, the catch leaves tags partly filled and skips cardType,
                    // stat and type below, yet the card is still returned.
                    this.tags[idx] = ary.getString(idx);
                }
                cardType = 21;
                stat.softId = softId;
                stat.packageName = packageName;
                stat.type = cardType;
                // type falls back to 1 when the entry has no "type" key or its value is not a
                // number.
                type = item.optInt("type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }
}
