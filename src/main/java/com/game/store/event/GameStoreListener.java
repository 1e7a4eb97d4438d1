package com.game.store.event;

import com.component.listener.ListenerHub;

/**
 * The game store's listener in ComponentFactory.listenerHub.
 */
public class GameStoreListener implements ListenerHub.Listener {
}
