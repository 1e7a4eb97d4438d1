package com.ads.manager;

import com.game.store.event.GameStoreEventSender;

/**
 * Stand-in for the ad SDK's manager (no ad service here): it shows no ads, so the event sender
 * that AppInitializer hands it is never used.
 */
public class AdsManager {

    public void setEventSender(GameStoreEventSender eventSender) {
    }
}
