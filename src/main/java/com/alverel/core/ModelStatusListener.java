package com.alverel.core;

/**
 * Generic callback: K is the model type and E the event type, for example ModelEvent.
 */
public interface ModelStatusListener<K, E> {

    void onModelEvent(K model, E event);

}
