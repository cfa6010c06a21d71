package firmware;

import android.content.Context;
import android.net.Uri;

import crypto.Verifier;
import logging.Logger;

import java.io.IOException;
import java.io.InputStream;

public class VerifiedFirmwareStream implements ByteSource {
    private final static String TAG = "p";

    private byte[] firmware = new byte[0];
    private int position = 0;

    public VerifiedFirmwareStream(Context context, Uri uri, int offset, int size) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream != null) {
                if (offset != stream.skip(offset)) {
                    // Failed to skip offset bytes
                    Logger.error(TAG, "Failed to skip " + offset + " bytes");
                } else {
                    // Decrypt and verify firmware stream
                    byte[] chunk = new byte[4096];
                    int count = Math.min(size, chunk.length);
                    Verifier crypto = SignerFactory.create(Verifier.Algorithm.AES128);
                    if (crypto == null) {
                        // Cannot create security verifier
                        Logger.error(TAG, "Cannot create signer");
                    } else {
                        while (size > 0) {
                            int read = stream.read(chunk, 0, count);
                            if (read == -1) {
                                break;
                            }
                            if (!crypto.update(chunk, 0, read)) {
                                Logger.error(TAG, "Failed to process secure fw");
                                return;
                            }
                            size -= read;
                            count = Math.min(size, chunk.length);
                        }
                        if (size != 0) {
                            // Fail to verified all data
                            Logger.error(TAG, "Incomplete firmware read");
                        } else {
                            // Successfully verified all data
                            firmware = crypto.digest();
                        }
                    }
                }
            } else {
                Logger.error(TAG, "Failed to open input stream");
            }
        } catch (IOException e) {
            Logger.error(TAG, "Failed to read firmware: " + e.getMessage());
        }
    }

    @Override
    public int readByte() {
        if (position >= firmware.length) {
            return -1;
        }
        return firmware[position++] & 0xFF;
    }

    @Override
    public int available() {
        return firmware.length - position;
    }

    @Override
    public int readBytes(byte[] bytes, int length) {
        int total = available();
        int count = total > length ? length : total;
        if (count <= 0) {
            return 0;
        }
        System.arraycopy(firmware, position, bytes, 0, count);
        position += count;
        return count;
    }
}
