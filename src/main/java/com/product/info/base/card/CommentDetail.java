/*
 * Parses one comment object into a card holding its author, text, score, counters and flags. It
 * also builds a list of nested replies with CommentReply.fromJson from "replies_detail". create
 * stores the raw JSON on the instance before calling parse. parse sets card type 15, reads each
 * field with opt getters so that missing keys give 0 or empty strings, and returns this instance.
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

public class CommentDetail extends CardTemplate {
    public String createTime;
    public String userId;
    public String objectId;
    public String typeId;
    public String replyId;
    public int likes;
    public String replies;
    public String weight;
    public String status;
    public String level;
    public String ip;
    public String versionName;
    public String content;
    public String model;
    public int score;
    public String textScore;
    public String mType;
    public String username;
    public int commentId;
    public String avatar;
    /**
     * The list starts empty and is only appended to, so calling parse twice on one instance adds
     * the replies a second time.
     */
    public List<CommentReply> replyList = new ArrayList<>();
    public int isHot;
    public int itemsStyle;
    public int type;
    public String userRole;
    public String roleImg;

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        CommentDetail detail = new CommentDetail();
        detail.json = json;
        return detail.parse(context, startTime, endTime, tData, json);
    }

    /**
     * json is set by create before parse runs. parse reads only its own parameter and does not
     * write this field.
     */
    public JSONObject json;
    /**
     * parse is public, so it can be run again on an existing instance. cardType and stat.type are
     * set before the try, so they hold 15 even if reading the replies throws.
     */
    public CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        cardType = 15;
        stat.type = cardType;
        JSONArray ary;
        try {
            commentId = json.optInt("comment_id");
            userId = json.optString("user_id");
            objectId = json.optString("object_id");
            typeId = json.optString("type_id");
            replyId = json.optString("reply_id");
            // likes is parsed as an int while replies stays a string. A missing or non-numeric
            // "likes" gives 0.
            likes = json.optInt("likes");
            replies = json.optString("replies");
            weight = json.optString("weight");
            status = json.optString("status");
            level = json.optString("level");
            ip = json.optString("ip");
            versionName = json.optString("version_name");
            content = json.optString("content");
            model = json.optString("model");
            // score is read as an int, and textScore separately keeps the "text_score" string.
            score = json.optInt("score");
            textScore = json.optString("text_score");
            mType = json.optString("m_type");
            username = json.optString("username");
            avatar = json.optString("avatar");
            createTime = json.optString("create_time");
            isHot = json.optInt("ishot");
            itemsStyle = json.optInt("items_style");
            type = json.optInt("type");
            userRole = json.optString("userrole");
            roleImg = json.optString("roleimg");
            // A missing or non-array "replies_detail" leaves replyList empty.
            ary = json.optJSONArray("replies_detail");
            if (ary != null) {
                for (int i = 0; i < ary.length(); i++) {
                    // getJSONObject throws when an element is not an object. The catch then ends
                    // the loop, keeping the replies read so far and dropping the rest.
                    CommentReply item = CommentReply.fromJson(ary.getJSONObject(i));
                    replyList.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public int replyLimit = 8;

    /**
     * Flat value holder for one reply. Unlike the outer card, every field here stays a string,
     * including likes, score and comment id.
     */
    public static class CommentReply {
        public String createTime;
        public String userId;
        public String objectId;
        public String typeId;
        public String replyId;
        public String likes;
        public String replies;
        public String weight;
        public String status;
        public String level;
        public String ip;
        public String versionName;
        public String commentId;
        public String content;
        public String model;
        public String score;
        public String textScore;
        public String mType;
        public String username;
        public String avatar;

        /**
         * Every key is read with optString, so missing keys give empty strings and no field is
         * left null.
         */
        public static CommentReply fromJson(JSONObject json) {
            CommentReply item = new CommentReply();
            item.commentId = json.optString("comment_id");
            item.userId = json.optString("user_id");
            item.objectId = json.optString("object_id");
            item.typeId = json.optString("type_id");
            item.replyId = json.optString("reply_id");
            item.likes = json.optString("likes");
            item.replies = json.optString("replies");
            item.weight = json.optString("weight");
            item.status = json.optString("status");
            item.level = json.optString("level");
            item.ip = json.optString("ip");
            item.createTime = json.optString("create_time");
            item.versionName = json.optString("version_name");
            item.model = json.optString("model");
            item.score = json.optString("score");
            item.content = json.optString("content");
            item.textScore = json.optString("text_score");
            item.mType = json.optString("m_type");
            item.username = json.optString("username");
            item.avatar = json.optString("avatar");
            return item;
        }
    }
    public JSONObject cachedJson;
}
