package com.norrilin;

/**
 * 固件版本
 */
class SoftwareVersionReader extends RfidReaderBase.DecodeOnlyConverter {
    final Gen2ReaderImpl owner;

    SoftwareVersionReader(Gen2ReaderImpl owner){
        // owner supplies the enclosing instance the inner DecodeOnlyConverter needs.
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
            return (String)owner.reader.a(ReaderPaths.softwareVersion);
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        // The argument is returned only when translateException returns instead of throwing.
        return o;
    }
}
