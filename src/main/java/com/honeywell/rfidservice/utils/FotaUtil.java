package com.honeywell.rfidservice.utils;

import android.content.Context;
import android.net.Uri;

import firmware.ByteSource;
import logging.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a firmware image out of its container into a file of its own.
 */
public class FotaUtil {
    /**
     * Copies length bytes from offset of the content at uri; false when fewer are there.
     */
    public static boolean saveFirmwareToNewFile(Context context, Uri uri, String target, int offset, int length) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null || in.skip(offset) != offset) {
                return false;
            }
            byte[] buffer = new byte[4096];
            while (length > 0) {
                int read = in.read(buffer, 0, Math.min(buffer.length, length));
                if (read < 0) {
                    return false;
                }
                out.write(buffer, 0, read);
                length -= read;
            }
            return true;
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Copies what the source holds; false when it holds nothing.
     */
    public static boolean saveFirmwareToNewFile(ByteSource source, String target) {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[4096];
            int total = 0;
            for (int read; source.available() > 0 && (read = source.readBytes(buffer, buffer.length)) > 0; ) {
                out.write(buffer, 0, read);
                total += read;
            }
            return total > 0;
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }
}
