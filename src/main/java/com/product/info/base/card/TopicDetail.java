/*
 * Builds a topic-detail card (type 27) from one JSON object. The inherited init runs first, and if
 * it returns null, parse returns null too. Otherwise the image, label, comment count, id, name,
 * target and related apps array are read.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDetail extends CardTemplate {
    public String fromLabel;
    public String commentCount;
    public JSONArray apps;   //相关应用
    public String topicId;   //专题ID
    public String topicImg;  //图片url
    public String target;
    public String topicName; //专题名称

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TopicDetail data = new TopicDetail();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private TopicDetail parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TopicDetail item = (TopicDetail) super.init(context, 27, startTime, endTime, tData, json);
        if (item != null) {
            item.topicImg = json.optString("topic_img");
            item.fromLabel = json.optString("from_label");
            // A missing count defaults to an empty string.
            item.commentCount = json.optString("comment_count", "");
            item.commentCount = commentCount.equals("-1") ? "" : commentCount;
            item.topicId = json.optString("topic_id");
            item.topicName = json.optString("topic_name");
            item.target = json.optString("target");
            // apps keeps the JSON array as it is, with no per-entry parsing. A missing or
            // non-array "apps" gives null.
            apps = json.optJSONArray("apps");
            return item;
        }
        return null;
    }
}
