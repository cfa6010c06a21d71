package com.honeywell.rfidservice.utils;

/**
 * Receives a file block by block.
 */
public interface OnFileReadEachPart {
    /**
     * @param offset  the block's byte offset in the file
     * @param block   the block's bytes; the last block may be shorter
     * @param total   the file's size
     * @param nowSize the bytes read so far, this block included
     * @return false to stop reading
     */
    boolean onEachPartRead(int offset, byte[] block, long total, long nowSize);
}
