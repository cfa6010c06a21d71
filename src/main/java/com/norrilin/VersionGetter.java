/*
 * Reads the firmware version as a dotted string for the softwareVersion parameter, forcing the
 * protocol timeout to 1000 for the query and restoring the earlier timeout in finally, even when
 * the command fails.
 */
package com.norrilin;

class VersionGetter extends RfidReaderBase.DecodeOnlyConverter {
    final UhfTagReader reader;

    VersionGetter(UhfTagReader reader) {
        reader.super();
        this.reader = reader;
    }

    @Override
    public Object decode(Object value) throws ReaderException {
        String ret = "";
        int timeout = reader.protocol.getTimeout();
        reader.protocol.setTimeout(1000);
        try {
            ReaderProtocol.ResponsePacket resp = reader.protocol.new ResponsePacket();
            resp.parse(reader.protocol.sendCommand(ReaderProtocol.CommandCode.GetVersion));
            // A one-byte reply gets a fixed prefix before that byte; a longer reply joins every
            // byte with dots, so bytes 2, 1, 7 give "2.1.7". Bytes print as signed values.
            if (resp.getLength() == 1) {
                ret = ". . ." + resp.getSingleByte();
            } else {
                ret = resp.getData()[0] + "";
                for (int i = 1; i < resp.getLength(); i++) {
                    ret += "." + resp.getData()[i];
                }
            }
        } catch (ReaderException e) {
            throw e;
        } finally {
            reader.protocol.setTimeout(timeout);
        }
        return ret;
    }
}
