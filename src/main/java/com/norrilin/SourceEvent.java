/*
 * Event that keeps its source in its own field for getSource; EventObject rejects a null source.
 */
package com.norrilin;

import java.util.EventObject;

public class SourceEvent extends EventObject {

    private Object source;

    public SourceEvent(Object source) {
        super(source);
        this.source = source;
    }

    @Override
    public Object getSource() {
        return this.source;
    }

}
