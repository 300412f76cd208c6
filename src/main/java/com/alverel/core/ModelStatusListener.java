package com.alverel.core;

/**
 * Generic callback: E is the event type, for example ModelEvent, and M the model type.
 */
public interface ModelStatusListener<E, M> {

    void onModelEvent(E event, M model);

}
