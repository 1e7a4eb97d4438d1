/*
 * Maps a comment JSON object onto a card and back again. parse reads the keys, and toJson writes
 * the same keys into the base card's JSON. equals and hashCode both go through getDedupKey, which
 * makes uid, comment id and comment type the identity, compared without regard to case. As a
 * result, equal items collapse into one in hash-based collections.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.qihoo.utils.JsonHelper;
import com.qihoo.utils.StringUtils;

import org.json.JSONObject;

public class CommentItem extends CardTemplate {
    private static final String TAG = CommentItem.class.getSimpleName();
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    /**
     * 用户ID
     */
    public String fromUid;
    /**
     * 评论ID
     */
    public int commentId;
    /**
     * 应用ID
     */
    public String appId;
    /**
     * 包名
     */
    public String packageName;
    public int commentType;
    public int type;
    /**
     * 评论时间
     */
    public long time;
    public String comment;

    /**
     * 用户名称
     */
    public String username;

    /**
     * 用户头像
     */
    public String userImg;
    /**
     * 应用图标
     */
    public String appIcon;

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        CommentItem data = new CommentItem();
        return data.parse(context, startTime, endTime, tData, json);
    }

    public CommentItem parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        commentId = json.optInt("commentid");
        appId = json.optString("appid");
        packageName = json.optString("pname");
        commentType = json.optInt("commenttype");
        type = json.optInt("type");
        // The value is multiplied by 1000 on read and divided by 1000 in toJson. For example, 5 is
        // stored as 5000 and written back as 5. A missing key gives 0.
        time = json.optLong("time") * 1000L;
        comment = json.optString("comment");
        username = json.optString("username");
        fromUid = json.optString("fromuid");
        userImg = json.optString("userimg");
        appIcon = json.optString("appicon");
        cardType = 13;
        stat.type = cardType;
        return this;
    }

    @Override
    public JSONObject toJson() {
        // Starts from the base card's JSON and adds this card's keys to it.
        JSONObject json = super.toJson();
        JsonHelper.putIntJo(json, "commentid", commentId);
        JsonHelper.putStringJo(json, "appid", appId);
        JsonHelper.putStringJo(json, "pname", packageName);
        JsonHelper.putIntJo(json, "commenttype", commentType);
        JsonHelper.putIntJo(json, "type", type);
        // Integer division drops the remainder, so a time of 5999 is written as 5.
        JsonHelper.putLongJo(json, "time", time / 1000L);
        JsonHelper.putStringJo(json, "comment", comment);
        JsonHelper.putStringJo(json, "username", username);
        JsonHelper.putStringJo(json, "fromuid", fromUid);
        JsonHelper.putStringJo(json, "userimg", userImg);
        JsonHelper.putStringJo(json, "appicon", appIcon);
        return json;
    }

    /**
     * Joins uid, comment id and comment type with "_" between them, e.g. "u1", 23 and 1 give "u1_23_1".
     */
    public String getDedupKey() {
        return StringUtils.checkNullPointer(fromUid) + "_" + commentId + "_" + commentType;
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a CommentItem, including null, is unequal.
        if (!(o instanceof CommentItem)) {
            return false;
        }
        CommentItem item = (CommentItem) o;
        // Only the three key parts count. Items that differ in text, user name or time are equal
        // if uid, id and type match. For example, "U1_23_1" equals "u1_23_1".
        return getDedupKey().equalsIgnoreCase(item.getDedupKey());
    }

    @Override
    public int hashCode() {
        // Folds case per character the same way equalsIgnoreCase compares, so equal items hash alike.
        String key = getDedupKey();
        // Uses the same multiply-by-31 fold as String.hashCode, applied to case-folded characters,
        // so "U1_23_1" and "u1_23_1" give the same hash.
        int h = 0;
        for (int i = 0; i < key.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
        }
        return h;
    }
}
