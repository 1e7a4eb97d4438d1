package com.ads.manager;

import com.game.store.event.GameStoreEventSender;

/**
 * Stand-in for the ad SDK's manager (no ad service here): it only keeps the event sender that
 * AppInitializer hands it and shows no ads.
 */
public class AdsManager {

    private GameStoreEventSender eventSender;

    public void setEventSender(GameStoreEventSender eventSender) {
        this.eventSender = eventSender;
    }
}
