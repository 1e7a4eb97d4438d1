/*
 * Base for content items that adds extra info to the inherited template: fill refreshes it from
 * the parsed JSON, toJson saves its count, and getTotal adds that count to baseTotal when enabled.
 */
package com.product.info.base.card.model;

import android.content.Context;

import com.norretro.modulation.template.item.ContentItemTemplate;
import com.norretro.modulation.template.item.ItemTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.product.info.base.extra.ExtraInfo;
import com.qihoo.utils.JsonHelper;

import org.json.JSONObject;

public class BaseTemplateItem extends ContentItemTemplate {

    public int version = 2;
    public ExtraInfo extra = new ExtraInfo();

    @Override
    public ItemTemplate fill(Context context, ItemTemplate parent, long cardId, long catId, TemplateData data, JSONObject jo) {
        ItemTemplate result = super.fill(context, parent, cardId, catId, data, jo);
        // The update is keyed by the result's dataKey and is skipped when fill returns null or
        // another type.
        if (result instanceof BaseTemplateItem) {
            extra.update(((BaseTemplateItem) result).dataKey, jo, true);
        }
        return result;
    }

    /** Saves the extra count too, so that fill reads it back. */
    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        JsonHelper.putLongJo(jo, "extra_count", extra.getCount());
        return jo;
    }

    /**
     * Example: baseTotal 10 with an enabled extra count of 3 gives 13; when extra is disabled the
     * result is 10.
     */
    public long getTotal() {
        if (extra != null && extra.isEnabled()) {
            return baseTotal + extra.getCount();
        }
        return baseTotal;
    }
}
