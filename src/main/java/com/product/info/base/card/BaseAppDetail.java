/*
 * Card subclass that adds public fields about one app and declares no methods; the fields keep
 * their default null until whatever builds the card assigns them.
 */
package com.product.info.base.card;

import com.norretro.modulation.template.CardTemplate;

import org.json.JSONObject;

/**
 * Fields of a card that details one app.
 */
public class BaseAppDetail extends CardTemplate {
    public JSONObject item;
    public String softId;
    public String packageName;
    public String softName;
    public String logoUrl;
    public String voteScores;
    public String apkMd5;
    public String signatureMd5;
    public String downloadUrl;
    public String apkSize;
    public String tagKeyWords;
    public String style;
    public String[] tags;
}
