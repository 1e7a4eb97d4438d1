package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.AppItemView;

/** View of an app item of type 8001. */
public class ContainerItem8 extends AppItemView {

    public ContainerItem8(Context context) {
        super(context);
    }
}
