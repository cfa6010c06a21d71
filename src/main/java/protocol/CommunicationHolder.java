package protocol;

import comm.ReferenceHolder;

/**
 * <p>Title: CommunicationHolder.java</p>
 * <p>Description: This is a Wrapper class for AbstractCommunication that provides access to the internal ReferenceHolder port.</p>
 */
public class CommunicationHolder {

    /** The internal communication object. */
    private final AbstractCommunication comm;

    /**
     * Constructs the wrapper.
     * @param comm The AbstractCommunication instance to wrap.
     */
    public CommunicationHolder(AbstractCommunication comm) {
        this.comm = comm;
    }

    /**
     * Returns the internal ReferenceHolder (Port).
     * @return The internal ReferenceHolder object.
     */
    public ReferenceHolder getComm() {
        // getPort is package-private, so this wrapper is how code outside the protocol package
        // reaches the port of a given communication.
        return comm.getPort();
    }
}
