package com.norrilin;

/**
 * 获取最小功率
 */
class RadioPowerMinReader extends RfidReaderBase.DecodeOnlyConverter {
    final Gen2ReaderImpl owner;

    RadioPowerMinReader(Gen2ReaderImpl owner){
        // owner acts as both the enclosing RfidReaderBase instance and the reader used in decode.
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
            return (Integer)owner.reader.a(ReaderPaths.radioPowerMin);
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        // Reached only when translateException returns; the argument is handed back unchanged.
        return o;
    }
}
