package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 20 (TypedBooleanItem): its items. */
public class ContainerCard20 extends ContainerBase {

    public ContainerCard20(Context context) {
        super(context);
    }
}
