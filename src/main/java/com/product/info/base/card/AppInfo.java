/*
 * Turns the first entry of a response's "items" array into an app card with name, icon, brief,
 * version, checksums, download URL, size and style. It also copies the id, package and card type
 * into the stat record. create makes a new instance and passes the JSON to parse, which returns
 * null when a key is missing and the instance otherwise. The getters expose the display fields
 * read during parse.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends CardTemplate {
    private String signatureMd5;

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        AppInfo data = new AppInfo();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        JSONArray items = json.optJSONArray("items");
        // An empty array skips parsing and returns the instance with its fields unset. This
        // differs from the missing-key case, which returns null.
        if (items.length() > 0) {
            JSONObject item;
            try {
                // getJSONObject throws if the first element is not an object, which also leads to
                // the null return below.
                item = items.getJSONObject(0);
                this.item = item;
                // Every key is required through getString. The first missing key throws, and no
                // card is returned.
                softId = item.getString("soft_id");
                packageName = item.getString("pname");
                softName = item.getString("soft_name");
                logoUrl = item.getString("logo_url");
                softBrief = item.getString("soft_brief");
                versionName = item.getString("version_name");
                versionCode = item.getString("version_code");
                apkMd5 = item.getString("apk_md5");
                signatureMd5 = item.getString("signature_md5");
                downloadUrl = item.getString("download_url");
                apkSize = item.getString("apk_size");
                style = item.getString("style");
                cardType = 12;
                stat.softId = softId;
                stat.packageName = packageName;
                stat.type = cardType;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }
        return this;
    }

    public String getSoftName() {
        return softName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSoftBrief() {
        return softBrief;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    /**
     * The private fields are written only by parse, so they stay null until a parse succeeds.
     */
    private String softName;
    private String logoUrl;
    public String softId;
    public String packageName;
    private String softBrief;
    private String versionName;
    private String versionCode;
    private String apkMd5;
    private String downloadUrl;
    private String apkSize;
    private String style;
    /**
     * Holds the entry from items[0] as received, so it still carries any keys the fields above do
     * not copy.
     */
    private JSONObject item;
    /**
     * 返回原始item对象
     */
    public JSONObject getItem() {
        return item;
    }
}
