package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 2 (BooleanItem): its items. */
public class ContainerCard2 extends ContainerBase {

    public ContainerCard2(Context context) {
        super(context);
    }
}
