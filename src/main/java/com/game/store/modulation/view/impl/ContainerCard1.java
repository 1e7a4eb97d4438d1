package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 1 (CardBuilder1): its items. */
public class ContainerCard1 extends ContainerBase {

    public ContainerCard1(Context context) {
        super(context);
    }
}
