package com.honeywell.rfidservice.utils;

import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class FileUtil {
    /**
     * Hands the file to callback in blocks of blockSize bytes. True when every block was taken;
     * false when the file cannot be read or the callback stops.
     */
    public static boolean readForEachPart(String path, int blockSize, OnFileReadEachPart callback) {
        long total = new File(path).length();
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[blockSize];
            int offset = 0;
            while (offset < total) {
                int read = 0;
                for (int n; read < blockSize && (n = in.read(buffer, read, blockSize - read)) > 0; ) {
                    read += n;
                }
                if (read == 0 || !callback.onEachPartRead(offset, Arrays.copyOf(buffer, read), total, offset + read)) {
                    return false;
                }
                offset += read;
            }
            return true;
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }
}
