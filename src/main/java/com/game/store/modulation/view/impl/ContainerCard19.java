package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 19 (TypedItem): its items. */
public class ContainerCard19 extends ContainerBase {

    public ContainerCard19(Context context) {
        super(context);
    }
}
