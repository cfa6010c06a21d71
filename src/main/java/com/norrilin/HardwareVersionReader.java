package com.norrilin;

/**
 * 硬件版本
 */
class HardwareVersionReader extends RfidReaderBase.DecodeOnlyConverter {
    final Gen2ReaderImpl owner;

    HardwareVersionReader(Gen2ReaderImpl owner){
        // owner is both the enclosing instance and the source of the version read.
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
            return (String)owner.reader.a(ReaderPaths.hardwareVersion);
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        // The argument comes back only when translateException returns.
        return o;
    }
}
