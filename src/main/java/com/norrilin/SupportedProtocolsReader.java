package com.norrilin;

import com.zenmelio.q0;

/**
 * Decodes the supported protocols as a q0 array, returning the argument if translateException
 * returns.
 */
class SupportedProtocolsReader extends RfidReaderBase.DecodeOnlyConverter{
    final Gen2ReaderImpl owner;

    SupportedProtocolsReader(Gen2ReaderImpl owner){
        owner.super();
        this.owner = owner;
    }

    /**
     * Read the corresponding parameter from the reader.
     * @param o value returned when the read fails
     */
    @Override
    public Object decode(Object o) throws ReaderException {
        try {
            return (q0[])owner.reader.a(ReaderPaths.supportedProtocols);
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        return o;
    }
}
