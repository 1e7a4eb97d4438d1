package com.game.store.modulation.view.impl;

import android.content.Context;

import com.game.store.modulation.view.ContainerBase;

/** View of card type 7 (TemplateCard7): its items. */
public class ContainerCard7 extends ContainerBase {

    public ContainerCard7(Context context) {
        super(context);
    }
}
