package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 10: its items. */
public class ContainerCard10 extends ContainerBase {

    public ContainerCard10(Context context) {
        super(context);
    }
}
