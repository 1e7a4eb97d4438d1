/*
 * Builds a row from the card_app_item layout that shows one item's name and a progress-capable
 * download button. A DownloadButtonBinder stays attached to that button only while the row is in a
 * window. Each bind points the binder and a new click handler at the current item.
 */
package com.game.store.modulation.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.game.store.R;
import com.game.store.modulation.download.DownloadButtonBinder;
import com.game.store.modulation.download.DownloadClickHandler;
import com.norretro.circular.progress.button.CircularProgressButton;
import com.norretro.modulation.template.item.ItemTemplate;
import com.product.info.base.card.model.BaseTemplateItem;

/**
 * A row for one app item of a card: its name and its download button.
 */
public class AppItemView extends ContainerBase {
    protected final TextView name;
    protected final CircularProgressButton button;
    /** Draws the item's download on the button and the progress bar, while the row is shown. */
    private final DownloadButtonBinder downloadBinder = new DownloadButtonBinder();

    public AppItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.card_app_item, this, true);
        name = (TextView) findViewById(R.id.card_item_name);
        button = (CircularProgressButton) findViewById(R.id.card_item_button);
        // Bound right away and again on each attach, since detach unbinds and a list may reattach
        // the same row.
        downloadBinder.bind(context, button, findViewById(R.id.download_progress));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        downloadBinder.bind(getContext(), button, findViewById(R.id.download_progress));
    }

    @Override
    protected void onDetachedFromWindow() {
        downloadBinder.unbind();
        super.onDetachedFromWindow();
    }

    @Override
    public void bind(ItemTemplate template) {
        super.bind(template);
        // The template must be a BaseTemplateItem; any other type throws ClassCastException here.
        name.setText(((BaseTemplateItem) template).softName);
        downloadBinder.setItem(template);
        // A new handler on each bind, so a reused row acts on its current item.
        button.setOnClickListener(new DownloadClickHandler(getContext(), (BaseTemplateItem) template));
    }
}
