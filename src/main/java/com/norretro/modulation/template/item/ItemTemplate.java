package com.norretro.modulation.template.item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every card and card item of a template page. toJson writes "tt" (the template type),
 * which TemplateParser.parseItem reads back.
 */
public class ItemTemplate implements Cloneable {

    /** Statistics of a card or item: its type, app and place on the page. */
    public static class StatInfo {
        public int type;
        public String softId;
        public String packageName;
        public int templateType;
        public int categoryId;
        public int cardIndex;
        public int offset;
    }

    public StatInfo statInfo = new StatInfo();
    public int templateType;
    public boolean showTopDivider = true;
    public boolean checked;
    public boolean enabled = true;

    public String getTypeName() {
        return getClass().getSimpleName();
    }

    public String getLogInfo() {
        return getTypeName() + " tt=" + templateType + " index=" + statInfo.cardIndex;
    }

    public void select(ItemTemplate t) {
        checked = t == this;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("tt", templateType);
        } catch (JSONException e) {
            // a non-null key never throws
        }
        return jo;
    }

    public ItemTemplate fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        templateType = jo.optInt("tt", templateType);
        return this;
    }

    public ItemTemplate fromString(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
