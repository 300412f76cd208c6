/*
 * Enumerates model events: single fetch, update, list fetch, failed fetch.
 */
package com.alverel.core;

public enum ModelEvent {
    OnModelGet,
    OnModelUpdate,
    OnModelsGet,
    OnModelGetFailed,
}
