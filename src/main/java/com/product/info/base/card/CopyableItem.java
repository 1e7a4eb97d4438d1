/*
 * Provides a card that can be duplicated and take part in selection. create runs the inherited
 * init with card type 3. clone and copyTemplate both delegate to copy, which builds a new instance
 * field by field. select marks either this card or the other copyable card, updating checked and
 * selected together.
 */
package com.product.info.base.card;

import android.content.Context;

import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.item.ItemTemplate;
import com.norretro.modulation.template.data.TemplateData;

import java.util.ArrayList;

import org.json.JSONObject;

public class CopyableItem extends CardTemplate {
    private static final String TAG = CopyableItem.class.getSimpleName();

    private int flag;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public CardTemplate copyTemplate() throws CloneNotSupportedException {
        return copy();
    }

    public static CardTemplate create(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        CopyableItem data = new CopyableItem();
        return data.parse(context, startTime, endTime, tData, json);
    }

    private CardTemplate parse(Context context, long startTime, long endTime, TemplateData tData, JSONObject json) {
        CardTemplate item = super.init(context, 3, startTime, endTime, tData, json);
        if (item != null) {
            return item;
        }
        return null;
    }

    public boolean selected = false;

    @Override
    public void select(ItemTemplate t) {
        // Given another CopyableItem, the other card is unchecked and this one is marked selected.
        // A null or non-copyable argument checks this card and clears selected.
        if (t != null && t instanceof CopyableItem) {
            t.checked = false;
            selected = true;
        } else {
            this.checked = true;
            selected = false;
        }
    }

    /**
     * Fields not assigned here keep a new instance's defaults, and init is not run for the copy.
     */
    public CopyableItem copy() throws CloneNotSupportedException {
        CopyableItem copyItem = new CopyableItem();
        copyItem.cardType = this.cardType;
        copyItem.state = this.state;
        copyItem.startTime = this.startTime;
        copyItem.endTime = this.endTime;
        copyItem.channel = this.channel;
        copyItem.source = this.source;
        copyItem.pageIndex = this.pageIndex;
        copyItem.position = this.position;
        copyItem.extra = this.extra;
        // items gets a new empty list, so the copy starts with no child items rather than sharing
        // the original's list.
        copyItem.items = new ArrayList<>();
        copyItem.selected = this.selected;
        copyItem.enabled = this.enabled;
        copyItem.checked = this.checked;
        copyItem.flag = this.flag;
        return copyItem;
    }
}
