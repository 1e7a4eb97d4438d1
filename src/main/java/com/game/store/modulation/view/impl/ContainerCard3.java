package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 3 (CopyableItem): its items. */
public class ContainerCard3 extends ContainerBase {

    public ContainerCard3(Context context) {
        super(context);
    }
}
