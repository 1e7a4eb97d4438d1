/*
 * Builds a topic card (type 25) from the first element of "items", filling the common card fields
 * straight from tData. Only the first topic is read and any others are ignored. With no items, the
 * card keeps its topic fields null.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicInfo extends CardTemplate {
    public String fromLabel;
    public String commentCount;
    public String topicId;
    public String topicImg;
    public String target;
    public String topicName;

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TopicInfo data = new TopicInfo();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private TopicInfo parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        cardType = 25;
        state = 0;
        this.startTime = startTime;
        this.endTime = endTime;
        channel = tData.channel;
        source = tData.source;
        pageIndex = tData.pageIndex;
        JSONArray items = json.optJSONArray("items");
        // A missing "items" counts as length 0, so the body is skipped instead of failing.
        int length = items == null ? 0 : items.length();
        try {
            if (length > 0) {
                // getJSONObject throws if the first element is not an object, and the catch then
                // leaves all topic fields null.
                JSONObject item = items.getJSONObject(0);

                topicId = item.optString("topic_id");
                topicName = item.optString("topic_name");
                topicImg = item.optString("topic_img");
                fromLabel = item.optString("from_label");
                // A missing key gives "", so both a missing count and "-1" end up empty, while a
                // count such as "12" stays "12".
                commentCount = item.optString("comment_count", "");
                //评论数 -1不显示
                commentCount = commentCount.equals("-1") ? "" : commentCount;
                target = item.optString("target");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
