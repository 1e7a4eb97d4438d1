/*
 * Represents a product category with an id, name, order and two icon URLs. parseJson loads it from
 * server JSON and also copies the id and template type into statInfo; toJson and fromJson use the
 * same five keys, so a saved item restores the same values.
 */
package com.product.info.base.card.model;

import com.norretro.modulation.template.item.DataItemTemplate;
import com.norretro.modulation.template.item.ItemTemplate;
import com.qihoo.utils.JsonHelper;

import org.json.JSONObject;

/**
 * Category entry read from and written to JSON.
 */
public class CategoryItem extends DataItemTemplate {

    private static final String TAG = CategoryItem.class.getSimpleName();

    public int categoryId;     // 商品种类id
    public String categoryName;   // 商品种类名
    public int categoryOrder;  // 商品种类序号
    public String iconUrl;        // 商品种类小图标
    public String largeIconUrl;   // 商品种类大图标
    public String extraInfo;      // 扩展信息

    @Override
    public boolean parseJson(JSONObject category) {
        if (category != null) {
            categoryId = category.optInt("category_id");
            categoryName = category.optString("category_name");
            categoryOrder = category.optInt("category_order");
            iconUrl = category.optString("category_icon_url");
            largeIconUrl = category.optString("category_large_icon_url");
            statInfo.categoryId = categoryId;
            // templateType is copied as it stands when parseJson runs, so it must already be set
            // for statInfo to carry the right type.
            statInfo.templateType = templateType;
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
        JsonHelper.putIntJo(jo1, "category_id", categoryId);
        JsonHelper.putStringJo(jo1, "category_name", categoryName);
        JsonHelper.putIntJo(jo1, "category_order", categoryOrder);
        JsonHelper.putStringJo(jo1, "category_icon_url", iconUrl);
        JsonHelper.putStringJo(jo1, "category_large_icon_url", largeIconUrl);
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

    @Override
    public ItemTemplate fromJson(JSONObject jo1) {
        if (jo1 != null) {
            super.fromJson(jo1);
            categoryId = jo1.optInt("category_id");
            categoryName = jo1.optString("category_name");
            categoryOrder = jo1.optInt("category_order");
            iconUrl = jo1.optString("category_icon_url");
            largeIconUrl = jo1.optString("category_large_icon_url");
            return this;
        }
        return null;
    }
}
