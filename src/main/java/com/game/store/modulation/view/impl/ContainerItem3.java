package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.AppItemView;

/** View of an app item of type 3001. */
public class ContainerItem3 extends AppItemView {

    public ContainerItem3(Context context) {
        super(context);
    }
}
