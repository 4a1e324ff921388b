package com.obnomex.events;

/**
 * Receives events on the main thread; returning false unregisters it.
 */
public interface EvReceiver {

    boolean uiEvent(String event, Object data);
}
