/*
 * Turns one comment JSON object into a compact card with author name, text, role image, role and
 * creation time, tagged as card type 16. create passes the JSON to parse, which reads each key
 * with optString and returns this instance. No inherited init runs, so startTime, channel and the
 * other common fields are not set here.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public class UserComment extends CardTemplate {
    private static final String TAG = UserComment.class.getSimpleName();
    /**
     * 用户名称
     */
    public String username;
    /**
     * 用户评论
     */
    public String content;
    /**
     * 角色图片
     */
    public String roleImg;
    /**
     * 用户角色
     */
    public String userRole;
    /**
     * 评论时间
     */
    public String createTime;

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        UserComment data = new UserComment();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private UserComment parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        // Missing keys give empty strings, and createTime is kept as a string without being
        // parsed.
        username = json.optString("username");
        content = json.optString("content");
        roleImg = json.optString("roleimg");
        userRole = json.optString("userrole");
        createTime = json.optString("create_time");
        cardType = 16;
        stat.type = cardType;
        return this;
    }
}
