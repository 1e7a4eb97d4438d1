package com.game.store.modulation.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.store.R;
import com.norretro.modulation.template.CardTemplate;
import com.norretro.modulation.template.item.ItemTemplate;
import com.norretro.modulation.view.CardViewRegistry;
import com.product.info.base.card.CardBuilderAd;
import com.product.info.base.card.model.BaseTemplateItem;

/**
 * A plain view of a card or card item in a list: its top divider, a text line per field that the
 * subclass gives, and a row per child item (the view CardViewRegistry holds for the item's type,
 * else an app row).
 */
public class ContainerBase extends LinearLayout {
    private final View divider;
    private final LinearLayout lines;
    private final LinearLayout rows;

    public ContainerBase(Context context) {
        super(context);
        setOrientation(VERTICAL);
        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.card_divider));
        addView(divider, LayoutParams.MATCH_PARENT, 1);
        lines = new LinearLayout(context);
        lines.setOrientation(VERTICAL);
        lines.setPadding(16, 8, 16, 8);
        addView(lines);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
    }

    /** The text lines that show the template's fields; none by default. */
    protected String[] getLines(ItemTemplate template) {
        return new String[0];
    }

    public void bind(ItemTemplate template) {
        divider.setVisibility(template.showTopDivider ? VISIBLE : GONE);
        String[] texts = getLines(template);
        lines.removeAllViews();
        for (String text : texts) {
            TextView line = new TextView(getContext());
            line.setText(text);
            lines.addView(line);
        }
        rows.removeAllViews();
        if (template instanceof CardTemplate) {
            for (ItemTemplate item : ((CardTemplate) template).items) {
                View row = CardViewRegistry.createView(getContext(), item.templateType);
                if (row == null && item instanceof BaseTemplateItem) {
                    row = new AppItemView(getContext());
                }
                if (row instanceof ContainerBase) {
                    ((ContainerBase) row).bind(item);
                    rows.addView(row);
                } else if (item instanceof CardBuilderAd) {
                    TextView more = new TextView(getContext());
                    more.setText(((CardBuilderAd) item).type);
                    rows.addView(more);
                }
            }
        }
    }
}
