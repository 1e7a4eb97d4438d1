/*
 * Reads a single-app card of type 9 from the first element of the "items" array, copying its
 * download and display fields, building a tag list, and mirroring the soft id, package name and
 * template type into statInfo. Unlike the other cards it sets cardType itself instead of calling
 * the inherited init. parse always returns this, so callers get a card even when the array is
 * missing or a field fails to read.
 */
package com.product.info.base.card;

import android.content.Context;
import android.text.TextUtils;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCard9 extends CardTemplate {
    private static final String TAG = TemplateCard9.class.getSimpleName();

    public String softId;

    public String pname;

    public String softName;

    public String logoUrl;

    public String voteScores;

    public String apkMd5;

    public String signatureMd5;

    public String downloadUrl;

    public String apkSize;

    public String tagKeyWords;

    public String style;

    /**
     * Tags of the app; falls back to the category name when empty.
     */
    public String[] tags;

    public JSONObject item;
    public boolean hasItems;

    public static CardTemplate create(Context mContext, long cardId, long catId, TemplateData data, JSONObject jo) {
        TemplateCard9 item = new TemplateCard9();
        return item.parse(mContext, cardId, catId, data, jo);
    }

    /**
     * Most fields use getString, so a missing key throws JSONException; the catch only prints it,
     * leaving fields read before the failure set while templateType and statInfo stay untouched.
     * An absent or empty items array returns the card with only cardType set.
     */
    private CardTemplate parse(Context context, long cardId, long catId, TemplateData data, JSONObject object) {
        cardType = 9;
        JSONArray items = object.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return this;
        }
        try {
            // Only the first element is used; later elements are ignored, and the raw object is
            // kept in item.
            item = items.getJSONObject(0);

            softId = item.getString("soft_id");
            pname = item.getString("pname");
            softName = item.getString("soft_name");
            logoUrl = item.getString("logo_url");
            voteScores = item.getString("vote_scores");
            apkMd5 = item.getString("apk_md5");
            signatureMd5 = item.getString("signature_md5");
            downloadUrl = item.getString("download_url");
            apkSize = item.getString("apk_size");
            tagKeyWords = item.optString("tag_key_words");
            style = item.getString("style");

            String tempTag = item.optString("category_name");
            JSONArray tagsJsonArray = item.getJSONArray("tags");
            tags = new String[tagsJsonArray.length()];
            for (int i = 0; i < tagsJsonArray.length(); i++) {
                tags[i] = tagsJsonArray.getString(i);
            }

            // Example: tags [""] with category_name "Tools" becomes ["Tools"]; tags ["a"], or an
            // empty category_name, leaves tags as parsed.
            if(tags.length == 1 && TextUtils.isEmpty(tags[0]) && !TextUtils.isEmpty(tempTag)) {
                tags = new String[1];
                tags[0] = tempTag;
            }

            // Same fallback for an empty tags array; if category_name is also empty, tags stays a
            // zero-length array.
            if(tags.length == 0 && !TextUtils.isEmpty(tempTag)) {
                tags = new String[1];
                tags[0] = tempTag;
            }

            templateType = 9;
            statInfo.softId = softId;
            statInfo.packageName = pname;
            statInfo.templateType = templateType;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }


    @Override
    public String toString() {
        return "TemplateCard9{" +
                "soft_id='" + softId + '\'' +
                ", pname='" + pname + '\'' +
                ", soft_name='" + softName + '\'' +
                ", logo_url='" + logoUrl + '\'' +
                ", vote_scores='" + voteScores + '\'' +
                ", apk_md5='" + apkMd5 + '\'' +
                ", signature_md5='" + signatureMd5 + '\'' +
                ", download_url='" + downloadUrl + '\'' +
                ", apk_size='" + apkSize + '\'' +
                ", tag_key_words='" + tagKeyWords + '\'' +
                ", style='" + style + '\'' +
                ", tags=" + Arrays.toString(tags) +
                '}';
    }
}
