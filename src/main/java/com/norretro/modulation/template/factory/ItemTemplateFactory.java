/*
 * Contract for building a card's child item of a given type from its JSON, parent and page data;
 * TemplateFactoryHolder keeps the installed one.
 */
package com.norretro.modulation.template.factory;

import android.content.Context;

import com.norretro.modulation.template.data.TemplateData;
import com.norretro.modulation.template.item.ItemTemplate;

import org.json.JSONObject;

public interface ItemTemplateFactory {
    ItemTemplate createItem(Context context, int itemType, ItemTemplate parent, long cardId, long catId, TemplateData data, JSONObject json);
}
