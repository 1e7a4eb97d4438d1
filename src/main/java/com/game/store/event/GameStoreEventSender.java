package com.game.store.event;

/**
 * The game store's event sender, handed to the ads manager.
 */
public class GameStoreEventSender {
}
