/*
 * Gives the shared container view three lines of a TemplateCard9 card: name, vote score and tags.
 */
package com.game.store.modulation.view.impl;

import android.content.Context;
import android.text.TextUtils;

import com.game.store.modulation.view.ContainerBase;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.TemplateCard9;

/** View of card type 9 (TemplateCard9): its fields and items. */
public class ContainerCard9 extends ContainerBase {

    public ContainerCard9(Context context) {
        super(context);
    }

    @Override
    protected String[] getLines(ItemTemplate template) {
        TemplateCard9 c = (TemplateCard9) template;
        // Tags are joined by single spaces, so ["a", "b"] becomes "a b"; a null tag list yields an
        // empty third line.
        return new String[]{c.softName, c.voteScores, c.tags == null ? "" : TextUtils.join(" ", c.tags)};
    }
}
