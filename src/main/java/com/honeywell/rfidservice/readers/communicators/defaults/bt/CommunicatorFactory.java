/*
 * Creates Bluetooth communicators. Builder collects a context, an address and a connection type,
 * with classic Bluetooth as the default type, and build asks create for the matching subclass and
 * stores the address in it.
 */
package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.content.Context;

import comm.Communicator;

public class CommunicatorFactory {
    public static class Builder {
        private String address = null;
        private ConnectionType type = ConnectionType.TYPE_CLASSIC_BT;
        private Context context = null;

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setType(ConnectionType type) {
            this.type = type;
            return this;
        }

       public Builder setContext(Context context) {
            this.context = context;
            return this;
       }

        /**
         * Returns null when no context was set, so callers must check the result. A null address
         * is passed on, and BleCommunicator.open then calls each listener's open() instead of
         * connecting.
         */
        public Communicator build() {
            if (null == context) {
                return null;
            }
            BaseBtCommunicator communicator = CommunicatorFactory.create(context, type);
            communicator.setAddress(address);
            return communicator;
        }
    }

    /**
     * Each ConnectionType constant maps to its own subclass, and the context is passed on to it
     * unchanged.
     */
    public static BaseBtCommunicator create(Context context, ConnectionType type) {
        BaseBtCommunicator communicator = null;
        switch (type) {
            case TYPE_BLE:
                communicator = new BleCommunicator(context);
                break;
            case TYPE_CLASSIC_BT:
                communicator = new ClassicBtCommunicator(context);
                break;
        }
        return communicator;
    }
}
