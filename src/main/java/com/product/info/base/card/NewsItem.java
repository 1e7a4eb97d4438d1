/*
 * Reads a news entry from one JSON object into a card with type 22, using the news id as the
 * stat's soft id. The entry holds id, title, comment count, type, time, hint, source and picture
 * URLs. parse is protected so that subclasses can reuse it; the photo and text variants do this
 * and then change the card type.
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

public class NewsItem extends CardTemplate {
    /**
     * 新闻id
     */
    public String newsId;
    /**
     * 新闻标题
     */
    public String newsTitle;
    /**
     * 评论数
     */
    public String commentCount;
    /**
     * 新闻类型
     */
    public String newsType;
    /**
     * 时间
     */
    public long newsTime;
    /**
     * 提示信息
     */
    public String hintInfo;
    /**
     * 来源
     */
    public String newsSource;
    /**
     * 图片集合
     */
    public List<String> newsPics = new ArrayList<String>();

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        NewsItem data = new NewsItem();
        return data.parse(context, startTime, endTime, tData, json);
    }

    protected NewsItem parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        newsId = json.optString("id");
        newsTitle = json.optString("title");
        commentCount = json.optString("comment_count");
        newsType = json.optString("news_type");
        // newsTime is taken as given, with no unit conversion; a missing key gives 0.
        newsTime = json.optLong("news_time");
        hintInfo = json.optString("hint_info");
        newsSource = json.optString("source");

        // A missing "news_pic" leaves newsPics empty.
        JSONArray photos = json.optJSONArray("news_pic");
        if (null != photos) {
            for (int i = 0; i < photos.length(); ++i) {
                try {
                    // Errors are caught per element, so one unreadable entry is skipped and the
                    // loop moves on to the next.
                    newsPics.add(photos.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The subclass create methods overwrite this 22 after parse returns.
        cardType = 22;
        stat.type = cardType;
        stat.softId = newsId;
        return this;
    }

}
