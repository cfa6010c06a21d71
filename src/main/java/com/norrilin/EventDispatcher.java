/*
 * Keeps two hash-set registries and pushes events to them: fireEvent hands the whole SourceEvent
 * to each SourceEventListener, while notifyCallbacks hands only the event's source object to each
 * ObjectListener. Adding an equal listener twice keeps one entry, and the call order is
 * unspecified.
 */
package com.norrilin;

import java.util.HashSet;
import java.util.Set;

public class EventDispatcher {
    private Set<SourceEventListener> listeners = new HashSet<SourceEventListener>();
    private Set<ObjectListener> callbacks = new HashSet<ObjectListener>();
    private String d_name = "defaultname";

    public void addListener(SourceEventListener listener) {
        listeners.add(listener);
    }

    public void notifyCallbacks(SourceEvent evt) {
        for (ObjectListener cb : callbacks) {
            cb.onEvent(evt.getSource());
        }
    }

    public void fireEvent(SourceEvent evt) {
        for (SourceEventListener l : listeners) {
            l.handleEvent(evt);
        }
    }

    public void addCallback(ObjectListener ol) {
        callbacks.add(ol);
    }

}
