/*
 * Reads a score string and five per-star counts from one JSON object into a card with type 17.
 * create also sets the type before parse, so the card carries 17 even when parse stops early.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 星星评分信息
 */
public class StarRating extends CardTemplate {
    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        StarRating data = new StarRating();
        data.cardType = 17;
        return data.parse(context, startTime, endTime, tData, json);
    }

    public String score;
    public int oneStarCount;
    public int twoStarCount;
    public int threeStarCount;
    public int fourStarCount;
    public int fiveStarCount;


    public CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        try {
            // All keys are required. The first missing one throws, and the catch logs it. Counts
            // read before the failure keep their values, later ones stay 0, and the card is still
            // returned.
            score = json.getString("score");
            // "stars" is looked up again for each count. If it is missing, the lookup fails at
            // oneStar and all five counts stay 0.
            oneStarCount = json.getJSONObject("stars").getInt("oneStar");
            twoStarCount = json.getJSONObject("stars").getInt("twoStar");
            threeStarCount = json.getJSONObject("stars").getInt("threeStar");
            fourStarCount = json.getJSONObject("stars").getInt("fourStar");
            fiveStarCount = json.getJSONObject("stars").getInt("fiveStar");
            cardType = 17;
            stat.type = cardType;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }


}
