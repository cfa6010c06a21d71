/*
 * Reads the full antenna port list as an int array from the owner's reader; on a library exception
 * it calls translateException, then returns null.
 */
package com.norrilin;

/**
 * 获取所有的端口
 */
class PortListReader extends RfidReaderBase.DecodeOnlyConverter {
    final Gen2ReaderImpl owner;

    PortListReader(Gen2ReaderImpl owner){
        owner.super();
        this.owner = owner;
    }

    /**
     * Read the corresponding parameter from the reader.
     * @param o unused
     */
    @Override
    public Object decode(Object o) throws ReaderException {
        try {
        	int[] portList = (int[]) owner.reader.a(ReaderPaths.antennaPortList);
            return portList;
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        return null;
    }
}
