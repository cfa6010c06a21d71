/*
 * Decode-only converter bound to a UhfTagReader that turns a null parameter value into 0 and
 * returns any other value unchanged.
 */
package com.norrilin;

class NullToZeroGetter extends RfidReaderBase.DecodeOnlyConverter {
    final UhfTagReader reader;

    NullToZeroGetter(UhfTagReader reader) {
        reader.super();
        this.reader = reader;
    }

    @Override
    public Object decode(Object value) throws ReaderException {
        if (value == null) {
            return 0;
        }
        return value;
    }
}
