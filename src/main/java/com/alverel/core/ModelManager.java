package com.alverel.core;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps listeners until they are unregistered and sends them events about models of type M.
 */
public class ModelManager<E, M> {
    private final CopyOnWriteArraySet<ModelStatusListener<E, M>> listeners = new CopyOnWriteArraySet<>();

    public void registerListener(ModelStatusListener<E, M> listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ModelStatusListener<E, M> listener) {
        listeners.remove(listener);
    }

    /**
     * Calls every listener with (event, model). Listeners may register or unregister meanwhile:
     * one unregistered before its turn is skipped.
     */
    public void notifyEvent(E event, M model) {
        for (ModelStatusListener<E, M> listener : listeners) {
            if (listeners.contains(listener)) {
                listener.onModelEvent(event, model);
            }
        }
    }
}
