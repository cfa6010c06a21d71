/*
 * Fetches the list of connected antenna ports from the owner's reader as an int array; a library
 * exception goes to the owner's translateException, and null is returned if that returns.
 */
package com.norrilin;

/**
 * 获取硬件连接的端口
 */
class ConnectedPortListReader extends RfidReaderBase.DecodeOnlyConverter{
    final Gen2ReaderImpl owner;

    ConnectedPortListReader(Gen2ReaderImpl owner){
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
            return (int[])owner.reader.a(ReaderPaths.antennaConnectedPortList);
        } catch (com.zenmelio.ReaderException e) {
            owner.translateException(e);
        }
        return null;
    }
}
