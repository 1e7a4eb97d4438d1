package com.norretro.modulation.template.item;

import android.content.Context;

import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app item inside a card, filled from the item JSON of a template page. toJson writes the same
 * keys that fill reads, so a saved item restores through the item factory.
 */
public class ContentItemTemplate extends ItemTemplate {
    public String id;
    public String packageName;
    public String softName;
    public String logoUrl;
    public int versionCode;
    public String downloadUrl;
    public String apkMd5;
    public long apkSize;
    public String dataKey;
    public String uuid;
    public long baseTotal;
    public String installLogValues;

    /**
     * Returns this, or null for a null json.
     */
    public ItemTemplate fill(Context context, ItemTemplate parent, long cardId, long catId, TemplateData data, JSONObject jo) {
        if (jo == null) {
            return null;
        }
        id = jo.optString("soft_id");
        packageName = jo.optString("pname");
        softName = jo.optString("soft_name");
        logoUrl = jo.optString("logo_url");
        versionCode = jo.optInt("version_code");
        downloadUrl = jo.optString("download_url");
        apkMd5 = jo.optString("apk_md5");
        apkSize = jo.optLong("apk_size");
        dataKey = jo.optString("data_key");
        uuid = jo.optString("uuid");
        baseTotal = jo.optLong("total");
        installLogValues = jo.optString("install_log");
        statInfo.softId = id;
        statInfo.packageName = packageName;
        statInfo.templateType = templateType;
        return this;
    }

    public String getId() {
        return id;
    }

    /** The id of this item's download record: the app id followed by its version code. */
    public String getDownloadId() {
        return id + versionCode;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        try {
            jo.put("soft_id", id);
            jo.put("pname", packageName);
            jo.put("soft_name", softName);
            jo.put("logo_url", logoUrl);
            jo.put("version_code", versionCode);
            jo.put("download_url", downloadUrl);
            jo.put("apk_md5", apkMd5);
            jo.put("apk_size", apkSize);
            jo.put("data_key", dataKey);
            jo.put("uuid", uuid);
            jo.put("total", baseTotal);
            jo.put("install_log", installLogValues);
        } catch (JSONException e) {
            // non-null keys never throw
        }
        return jo;
    }

    @Override
    public ItemTemplate fromJson(JSONObject jo) {
        if (super.fromJson(jo) == null) {
            return null;
        }
        return fill(null, null, 0, 0, null, jo);
    }
}
