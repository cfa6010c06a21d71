package com.norrilin;

/**
 * 获取温度
 */
class RadioTemperatureReader extends RfidReaderBase.DecodeOnlyConverter{
    final Gen2ReaderImpl owner;

    RadioTemperatureReader(Gen2ReaderImpl owner){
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
            // No cast here, so whatever type the reader returns passes through unchanged.
            return owner.reader.a(ReaderPaths.radioTemperature);
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        // Fallback to the caller's argument when translateException returns.
        return o;
    }
}
