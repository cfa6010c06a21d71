/*
 * Listener type that EventDispatcher.fireEvent calls; handleEvent expects the event source to be
 * an EventDispatcher.
 */
package com.norrilin;

import java.util.EventListener;

public class SourceEventListener implements EventListener {
    public void handleEvent(SourceEvent e) {
        EventDispatcher source = (EventDispatcher) e.getSource();
    }

}
