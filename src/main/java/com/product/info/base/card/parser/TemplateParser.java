/*
 * Turns server JSON into card and item templates and back. parseTemplates and parseItems walk a
 * JSON array, read each element's type code and pass it to the card or item factory held in
 * TemplateFactoryHolder, dropping nulls. toJsonArray serializes items, and parseItem rebuilds one
 * by choosing a factory from its saved "tt" code and then calling fromJson. JSON errors go to
 * CrashHandler's tryCatch instead of being thrown.
 */
package com.product.info.base.card.parser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.item.ItemTemplate;
import com.norretro.modulation.template.data.TemplateData;
import com.norretro.modulation.template.factory.TemplateFactoryHolder;
import com.product.info.base.card.model.BaseTemplateItem;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.crash.CrashHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateParser {
    private static final String TAG = "TemplateParser";
    private static final boolean DEBUG = LogUtils.isEnable();

    /**
     * Returns an immutable empty list when cardData is null or has no "templates" array, so
     * callers must not add to that result. A JSONException from any element discards the cards
     * already built and also yields the empty list.
     */
    public static List<CardTemplate> parseTemplates(Context mContext, long cardId, long catId, TemplateData data, JSONObject cardData) {
        if (cardData == null) {
            return Collections.emptyList();
        }

        JSONArray jsonArray = cardData.optJSONArray("templates");
        if (jsonArray == null) {
            return Collections.emptyList();
        }

        List<CardTemplate> cardList = null;
        try {
            cardList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                // optInt gives 0 when card_type is missing or not a number, and that 0 is still
                // passed to the factory.
                int card_type = object.optInt("card_type");
                if (DEBUG) {
                    Log.d(TAG, "card_type " + card_type);
                }
                // Built by the card factory installed at start-up; an unknown type gives null.
                CardTemplate tempCard = TemplateFactoryHolder.cardTemplateFactory.createCard(mContext, card_type, cardId, catId, data, object);
                if (tempCard != null) {
                    cardList.add(tempCard);
                }
            }
        } catch (JSONException e) {
            CrashHandler.getInstance().tryCatch(e);
            return Collections.emptyList();
        }


        return cardList;
    }

    /**
     * Splits a card into one copy per item.
     */
    private static List<CardTemplate> expandItems(CardTemplate card) {
        List<CardTemplate> list = new ArrayList<>();
        StringBuffer strbffer = new StringBuffer("");
        if (card == null)
            return list;
        if (card.items == null)
            return list;

        // Example: a card with three items gives up to three copies, each holding one item; the
        // second and third get isContinuation set, while the first keeps whatever copy() produced.
        for (int i = 0; i < card.items.size(); i++) {
            try {
                // A null copy skips only that item; the appended item is the same object as in the
                // source card, not a copy.
                CardTemplate cardTemplate = card.copy();
                if (cardTemplate == null)
                    continue;
                if (i != 0) {
                	cardTemplate.isContinuation = true;
                }
                cardTemplate.items.add(card.items.get(i));
                list.add(cardTemplate);

                if (card.items.get(i) instanceof BaseTemplateItem) {
                    if (strbffer.length() > 0) {
                        strbffer.append("_");
                    }

                    strbffer.append(((BaseTemplateItem) card.items.get(i)).uuid);
                }

            } catch (Throwable e) {
                if (LogUtils.isEnable()) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * Mirrors parseTemplates for items: a null array gives an immutable empty list, item_type
     * defaults to 0 through optInt, factory nulls are dropped, and a JSONException returns the
     * empty list after it is reported.
     */
    public static List<ItemTemplate> parseItems(Context mContext, ItemTemplate card, long cardId, long catId, TemplateData data, JSONArray itemArray) {
        if (itemArray == null) {
            return Collections.emptyList();
        }
        List<ItemTemplate> cardItems = null;
        try {
            cardItems = new ArrayList<ItemTemplate>();

            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject object = (JSONObject) itemArray.get(i);
                int item_type = object.optInt("item_type");
                if (DEBUG) {
                    Log.d(TAG, "item_type " + item_type);
                }
                ItemTemplate item = TemplateFactoryHolder.itemTemplateFactory.createItem(mContext, item_type, card, cardId, catId, data, object);
                if (item != null) {
                    cardItems.add(item);
                }
            }
            validateItems(cardItems);

        } catch (JSONException e) {
            CrashHandler.getInstance().tryCatch(e);
            return Collections.emptyList();
        }
        return cardItems;
    }

    /**
     * Checks the items; no action is taken on the result.
     */
    private static void validateItems(List<ItemTemplate> pos) {
        for (ItemTemplate po : pos) {
            if (po != null && po instanceof BaseTemplateItem
                    && !TextUtils.isEmpty(((BaseTemplateItem) po).dataKey)) {
            }
        }
    }


    /**
     * Serializes the items into a JSONArray, or null for an empty list.
     */
    public static JSONArray toJsonArray(List<ItemTemplate> oldObjects) {
        JSONArray jsonArray = null;
        if (oldObjects != null && oldObjects.size() > 0) {
            jsonArray = new JSONArray();
            for (ItemTemplate model : oldObjects) {
                jsonArray.put(model.toJson());
            }
        }
        return jsonArray;
    }

    /**
     * Returns null, not an empty list, for a null or empty array and after any exception, so
     * callers must check for null. Each element is turned back into a string for parseItem, and
     * entries it cannot rebuild are left out.
     */
    public static List<ItemTemplate> parseItemList(JSONArray jsonArray) {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                List<ItemTemplate> mList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    ItemTemplate item = parseItem(jsonArray.get(i).toString());
                    if (item != null) {
                        mList.add(item);
                    }
                }
                return mList;
            }
        } catch (Exception e) {
            CrashHandler.getInstance().tryCatch(e);
        }
        return null;
    }

    /**
     * Returns null for an empty string, for malformed JSON, or when the factory creates nothing.
     */
    public static ItemTemplate parseItem(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jo = new JSONObject(data);
                // Example: tt 1001 goes to the item factory, while tt 1000 or 0 goes to the card
                // factory; a missing tt reads as 0.
                int x = jo.optInt("tt");
                // Item types are card type * 1000 + 1; smaller ones are cards.
                ItemTemplate item = x > 1000
                        ? TemplateFactoryHolder.itemTemplateFactory.createItem(null, x, null, 0, 0, new TemplateData(), jo)
                        : TemplateFactoryHolder.cardTemplateFactory.createCard(null, x, 0, 0, new TemplateData(), jo);
                // The factory picks the class from the type and gets no context or parent, so
                // fromJson on the same object restores the saved fields and its result is
                // returned.
                return item == null ? null : item.fromJson(jo);
            } catch (JSONException e) {
                CrashHandler.getInstance().tryCatch(e);
            }
        }
        return null;
    }
}
