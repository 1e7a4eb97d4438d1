package com.norretro.modulation.template.item;

import org.json.JSONObject;

/**
 * An item read from plain data JSON (attributes, categories) rather than from a template.
 */
public abstract class DataItemTemplate extends ItemTemplate {

    public abstract boolean parseJson(JSONObject jo);

    public abstract String getSummary();
}
