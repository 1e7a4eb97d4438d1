/*
 * Contract for building the card of a given card type from its JSON and page data;
 * TemplateFactoryHolder keeps the installed implementation.
 */
package com.norretro.modulation.template.factory;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.data.TemplateData;

import org.json.JSONObject;

public interface CardTemplateFactory {
    CardTemplate createCard(Context context, int cardType, long cardId, long catId, TemplateData data, JSONObject json);
}
