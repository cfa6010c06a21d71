package com.honeywell.rfidservice.readers.ports;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native (JNI) UART port of the reader module. It opens the device file for
 * reading and writing, as the native port does; the baud rate and flags are not set, since plain
 * Java cannot set a tty's line settings.
 */
public class RfidUartPort {
    private final Map<FileDescriptor, RandomAccessFile> files = new HashMap<>();

    /**
     * @return the open port's descriptor, or null when the path cannot be opened.
     */
    public FileDescriptor open(String path, int baudRate, int flags) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            files.put(file.getFD(), file);
            return file.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    public void close(FileDescriptor fd) {
        RandomAccessFile file = files.remove(fd);
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
