/*
 * Holds one attribute id for an item, read from server JSON by parseJson and saved or restored
 * through toJson and fromJson on top of the inherited fields.
 */
package com.product.info.base.card.model;

import com.norretro.modulation.template.item.DataItemTemplate;
import com.norretro.modulation.template.item.ItemTemplate;
import com.qihoo.utils.JsonHelper;

import org.json.JSONObject;

/**
 * 商品属性值实体类
 */
public class AttrItem extends DataItemTemplate {
    private static final String TAG = AttrItem.class.getSimpleName();

    public String attrId;

    /**
     * Reads the id from the "id" key, while the saved form uses "item_attr_id"; a null object
     * returns false and leaves attrId unchanged.
     */
    @Override
    public boolean parseJson(JSONObject jo) {
        if (jo != null) {
            attrId = jo.optString("id");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String getSummary() {
        return null;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo1 = super.toJson();
        JsonHelper.putStringJo(jo1, "item_attr_id", attrId);

        return jo1;
    }

    @Override
    public String getTypeName() {
        return super.getTypeName();
    }

    @Override
    public ItemTemplate fromString(String json) {
        return super.fromString(json);
    }

    /**
     * Returns null for a null object; otherwise restores the inherited fields first, then attrId,
     * and returns this.
     */
    @Override
    public ItemTemplate fromJson(JSONObject jo1) {
        if (jo1 != null) {
            super.fromJson(jo1);
            attrId = jo1.optString("item_attr_id");
        } else {
            return null;
        }
        return this;
    }
}
