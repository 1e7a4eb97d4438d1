package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.AppItemView;

/** View of an app item of type 7001. */
public class ContainerItem7 extends AppItemView {

    public ContainerItem7(Context context) {
        super(context);
    }
}
