package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 11 (CardBuilder11): its items. */
public class ContainerCard11 extends ContainerBase {

    public ContainerCard11(Context context) {
        super(context);
    }
}
