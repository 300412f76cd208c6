/*
 * Location callback events: a location was received, or the request timed out.
 */
package com.alverel.location;

public enum LocationEvent {
    OnReceiveLocation,
    OnTimeOut,
}
