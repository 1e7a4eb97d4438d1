package com.component.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app-wide listeners that AppInitializer registers (GameStore, GameStoreListener).
 */
public class ListenerHub {

    /**
     * The type of every listener the hub holds.
     */
    public interface Listener {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
