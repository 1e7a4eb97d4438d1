/*
 * Builds an album card (type 26) with a name, a path and a list of topic entries read from the
 * "items" array. parse sets the common card fields from tData itself, without an inherited init.
 * It then adds one TopicEntry per array element, in array order.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicAlbum extends CardTemplate {
    public String albumName;
    public String path;
    public List<TopicEntry> topics = new ArrayList<TopicEntry>();
    public int itemCount;

    /**
     * TopicEntry is an inner, non-static class, so each entry is tied to the album instance that
     * created it.
     */
    public class TopicEntry {
        public String topicId;
        public String topicName;
        public String topicImg;
        public String target;
    }

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        TopicAlbum data = new TopicAlbum();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private TopicAlbum parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        cardType = 26;
        state = 0;
        this.startTime = startTime;
        this.endTime = endTime;
        // tData must not be null; its channel, source and page index are copied onto the card.
        channel = tData.channel;
        source = tData.source;
        pageIndex = tData.pageIndex;
        albumName = json.optString("album_name");
        path = json.optString("path");
        try {
            // getJSONArray throws, rather than returning null, when "items" is missing or not an
            // array. The catch then leaves topics empty.
            JSONArray ary = json.getJSONArray("items");
            if (ary != null) {
                for (int i = 0; i < ary.length(); i++) {
                    // An element that is not an object throws and ends the loop, keeping the
                    // entries added before it.
                    JSONObject obj = ary.getJSONObject(i);
                    TopicEntry item = new TopicEntry();
                    item.topicId = obj.optString("topic_id");
                    item.topicName = obj.optString("topic_name");
                    item.topicImg = obj.optString("topic_img");
                    item.target = obj.optString("target");
                    topics.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
