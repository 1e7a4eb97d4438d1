package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 5: its items. */
public class ContainerCard5 extends ContainerBase {

    public ContainerCard5(Context context) {
        super(context);
    }
}
