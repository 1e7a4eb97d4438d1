package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 6: its items. */
public class ContainerCard6 extends ContainerBase {

    public ContainerCard6(Context context) {
        super(context);
    }
}
