package com.norrilin;

/**
 * 获取最大功率
 */
class RadioPowerMaxReader extends RfidReaderBase.DecodeOnlyConverter {
    final Gen2ReaderImpl owner;

    RadioPowerMaxReader(Gen2ReaderImpl owner){
        // Qualified super call: the converter is an inner class of RfidReaderBase, so owner supplies
        // the enclosing instance.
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
            return (Integer)owner.reader.a(ReaderPaths.radioPowerMax);
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        // Reached only when translateException returns; the caller's argument is the fallback.
        return o;
    }
}
