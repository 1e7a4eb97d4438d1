/*
 * Creates a type 8 card through the inherited init, then reads path and album_name from the same
 * JSON and appends a "more" entry to the item list. toJson and fromJson write and read the same
 * two keys, so a saved card keeps them across a round trip.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.item.ItemTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.qihoo.utils.JsonHelper;

import org.json.JSONObject;

public class TemplateCard8 extends CardTemplate {
    private static final String TAG = TemplateCard8.class.getSimpleName();

    public String path;

    public String albumName;

    public int itemCount;

    public int sortIndex;


    public static CardTemplate create(Context mContext, long cardId, long catId, TemplateData data, JSONObject jo) {
        TemplateCard8 item = new TemplateCard8();
        return item.build(mContext, cardId, catId, data, jo);
    }

    private CardTemplate build(Context mContext, long cardId, long catId, TemplateData data, JSONObject jo) {
        CardTemplate card = super.init(mContext, 8, cardId, catId, data, jo);
        if (card != null) {
            // optString yields an empty string when a key is absent, so path and albumName are not
            // null after a successful build.
            this.path = jo.optString("path");
            this.albumName = jo.optString("album_name");

            // trailing "more" entry
            CardBuilderAd builderAd = new CardBuilderAd();
            // Added only when init succeeds, so it follows any items already in the list.
            builderAd.type = "more";
            items.add(builderAd);
        } else {
            card = null;
        }
        return card;
    }


    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        JsonHelper.putStringJo(jo, "path", this.path);
        JsonHelper.putStringJo(jo, "album_name", this.albumName);
        return jo;
    }


    @Override
    public ItemTemplate fromJson(JSONObject jo) {
        TemplateCard8 item = (TemplateCard8) super.fromJson(jo);

        item.path = jo.optString("path");
        item.albumName = jo.optString("album_name");

        return item;
    }
}
