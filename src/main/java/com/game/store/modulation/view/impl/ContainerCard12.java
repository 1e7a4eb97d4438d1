/*
 * Shows an AppInfo card as three text lines above its item rows.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.AppInfo;

/** View of card type 12 (AppInfo): its fields and items. */
public class ContainerCard12 extends ContainerBase {

    public ContainerCard12(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        // Lines go name, version name, brief, in that order; a template that is not an AppInfo
        // throws ClassCastException.
        AppInfo c = (AppInfo) template;
        return new String[]{c.getSoftName(), c.getVersionName(), c.getSoftBrief()};
    }
}
