/*
 * Reports which antenna ports are connected, as a decode-only parameter converter bound to a
 * UhfTagReader. On the two-antenna model it sends GetConnetedAnt and turns each set bit of the
 * one-byte reply into a port number; every other model reports port 1 alone.
 */
package com.norrilin;

import java.util.ArrayList;
import java.util.List;

class ConnectedAntennasGetter extends RfidReaderBase.DecodeOnlyConverter {
    final UhfTagReader reader;

    ConnectedAntennasGetter(UhfTagReader reader) {
        reader.super();
        this.reader = reader;
    }

    @Override
    public Object decode(Object value) throws ReaderException {
        if (reader.model == AntennaLayout.MT200_TWOANTS) {
            ReaderProtocol.ResponsePacket resp = reader.protocol.new ResponsePacket();
            resp.parse(reader.protocol.sendCommand(ReaderProtocol.CommandCode.GetConnetedAnt));
            List<Integer> antennas = new ArrayList<Integer>();
            byte status = resp.getSingleByte();
            // Bit i maps to port i + 1, so a status byte of 0x05 yields {1, 3}.
            for (int i = 0; i < 8; i++) {
                if (((status >> i) & 1) == 1)
                    antennas.add(i + 1);
            }
            return ReaderProtocol.toIntArray(antennas);
        } else {
            return new int[]{1};
        }
    }
}
