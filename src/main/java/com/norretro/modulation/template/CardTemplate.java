package com.norretro.modulation.template;

import android.content.Context;

import com.norretro.modulation.template.data.TemplateData;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.parser.TemplateParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card of a template page. Its children are in items; stat is the same object as statInfo.
 */
public class CardTemplate extends ItemTemplate {
    public int cardType;
    public int state;
    public long startTime;
    public long endTime;
    public String channel;
    public String source;
    public int pageIndex;
    public int position;
    public Object extra;
    public List<ItemTemplate> items = new ArrayList<>();
    public boolean isContinuation;
    public boolean sharesPosition;
    public boolean childPositionsAssigned;
    public StatInfo stat = statInfo;

    /**
     * Base init: the card's type, times, where it is shown, and its children from "items", each
     * built by the installed item factory. Returns this, or null for a null json.
     */
    public CardTemplate init(Context context, int cardType, long startTime, long endTime, TemplateData data, JSONObject json) {
        if (json == null) {
            return null;
        }
        state = 0;
        this.cardType = cardType;
        this.startTime = startTime;
        this.endTime = endTime;
        if (data != null) {
            channel = data.channel;
            source = data.source;
            pageIndex = data.pageIndex;
        }
        stat.type = cardType;
        items.addAll(TemplateParser.parseItems(context, this, startTime, endTime, data, json.optJSONArray("items")));
        return this;
    }

    /** A shallow copy with an empty child list. */
    public CardTemplate copy() throws CloneNotSupportedException {
        CardTemplate card = (CardTemplate) clone();
        card.items = new ArrayList<>();
        return card;
    }

    public CardTemplate copyTemplate() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        try {
            jo.put("tt", cardType);
        } catch (JSONException e) {
            // non-null keys never throw
        }
        return jo;
    }

    @Override
    public ItemTemplate fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        cardType = jo.optInt("tt", cardType);
        stat.type = cardType;
        return this;
    }

    @Override
    public String getLogInfo() {
        return super.getLogInfo() + " card_type=" + cardType + " items=" + items.size();
    }
}
