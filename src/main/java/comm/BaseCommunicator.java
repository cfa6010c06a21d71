/*
 * Keeps the listener list that all communicators share. Adding and removing are synchronized, null
 * transports are skipped, and subclasses notify the list directly.
 */
package comm;

import transport.Transport;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommunicator implements Communicator {
    protected final List<Transport> listeners = new ArrayList<>();

    @Override
    public synchronized void addListener(final Transport transport){
        if (transport != null){
            listeners.add(transport);
        }
    }

    @Override
    public synchronized void removeListener(Transport transport) {
        listeners.remove(transport);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Transport> getListeners(){
        return listeners;
    }

}
