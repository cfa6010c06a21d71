/*
 * Copies a whole input stream into memory and serves it back as a seekable stream with nested
 * marks, plus helpers that decode 4- and 8-byte integers in either byte order. All reads move one
 * shared position through the buffer. readInt and readLong can pass the exact bytes they decode to
 * a Verifier before advancing, so a signature check covers the same bytes the caller interprets.
 * After close the buffer is dropped, reads throw and available reports 0.
 */
package firmware;

import crypto.Verifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

class ArrayInputStream extends InputStream {
    private byte[] buffer;
    private int position = 0;
    /**
     * Positions saved by mark; each reset pops the latest one, so marks nest and each one serves a
     * single reset.
     */
    private Stack<Integer> marks = new Stack<>();

    /**
     * Seeks to the given position and returns the old one, so a caller can jump elsewhere and
     * restore the old position with a second call.
     */
    public synchronized int exchangePosition(int position) {
        int pos = this.position;
        this.position = position;
        return pos;
    }

    /**
     * The buffer is sized once from available(); the loop keeps reading until that many bytes have
     * arrived and throws if the source reports its end first.
     */
    public ArrayInputStream(InputStream stream) throws IOException {
        int available = stream.available();
        int read = 0;
        this.buffer = new byte[available];
        while (available > 0) {
            int count = stream.read(buffer, read, available);
            if (count < 0) {
                throw new IOException("Read Error: " + count);
            }
            read += count;
            available -= count;
        }
    }

    @Override
    public synchronized int available() {
        if (this.buffer != null) {
            return this.buffer.length - this.position;
        } else {
            return 0;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        this.buffer = null;
    }

    /**
     * Masking with 0xFF returns bytes 0x80..0xFF as 128..255 instead of negative values, which
     * keeps -1 free to signal the end.
     */
    @Override
    public int read() throws IOException {
        synchronized (this) {
            if (this.buffer == null) {
                throw new IOException("Already closed");
            }
            if (this.position >= this.buffer.length) {
                return -1;
            }
            this.position += 1;
            return this.buffer[this.position - 1] & 0xFF;
        }
    }

    /**
     * readLimit is ignored because the whole buffer stays in memory, so any saved position can be
     * returned to.
     */
    @Override
    public synchronized void mark(int readLimit) {
        this.marks.push(this.position);
    }

    @Override
    public synchronized void reset() {
        if (this.marks.size() > 0) {
            this.position = this.marks.pop();
        }
    }

    @Override
    public synchronized boolean markSupported() {
        return true;
    }

    /**
     * Moves by n, or by whatever remains if n is not smaller; e.g. with 10 bytes left, skip(25)
     * moves 10 and returns 10.
     */
    @Override
    public long skip(long n) {
        if (((long) this.buffer.length - this.position) > n) {
            this.position += (int) (n & 0xFFFFFFFF);
            return n;
        } else {
            int remaining = this.buffer.length - this.position;
            this.position += remaining;
            return remaining;
        }
    }

    /**
     * Requests longer than what remains are cut to the remaining bytes; -1 comes back only when
     * such a request finds nothing left, so a zero-length request at the end returns 0.
     */
    @Override
    public synchronized int read(byte[] data, int offset, int length) throws IOException {
        if (this.buffer == null) {
            throw new IOException("Already closed");
        }
        if (this.available() < length) {
            length = this.available();
            if (length == 0) {
                return -1;
            }
        }
        if (length > 0) {
            System.arraycopy(this.buffer, this.position, data, offset, length);
            this.position = this.position + length;
        }
        return length;
    }

    public synchronized int getPosition() {
        return this.position;
    }

    /**
     * Needs 4 bytes past the position: bytes 12 34 56 78 give 0x12345678 big-endian and 0x78563412
     * little-endian. Each byte is masked after shifting so the sign extension of a negative byte
     * cannot reach higher bits.
     */
    public int readInt(boolean bigEndian, Verifier verifier) throws IOException {
        synchronized (this) {
            if (this.buffer == null) {
                throw new IOException("Already closed");
            }
            if (this.available() < 4) {
                throw new IOException("Data not enough");
            }
            int result = 0;
            if (bigEndian) {
                result |= (0xFF & this.buffer[this.position + 3]);
                result |= (0xFF00 & (this.buffer[this.position + 2] << 8));
                result |= (0xFF0000 & (this.buffer[this.position + 1] << 16));
                result |= (0xFF000000 & (this.buffer[this.position] << 24));
            } else {
                result |= (0xFF & this.buffer[this.position]);
                result |= (0xFF00 & (this.buffer[this.position + 1] << 8));
                result |= (0xFF0000 & (this.buffer[this.position + 2] << 16));
                result |= (0xFF000000 & (this.buffer[this.position + 3] << 24));
            }
            // The verifier sees the raw bytes before the position moves; if it rejects them the
            // call throws and the position stays where it was.
            if (verifier != null) {
                if (!verifier.update(this.buffer, this.position, 4)) {
                    throw new IOException("Sign failure");
                }
            }
            this.position += 4;
            return result;
        }
    }

    /**
     * Same scheme as readInt over 8 bytes. From the shift by 24 on, bytes are widened to long with
     * long masks: an int shift by 32 or more would wrap its count, and the int mask 0xFF000000 is
     * negative and would sign-extend into the upper half.
     */
    public long readLong(boolean bigEndian, Verifier verifier) throws IOException {
        synchronized (this) {
            if (this.buffer == null) {
                throw new IOException("Already closed");
            }
            if (this.available() < 8) {
                throw new IOException("Data not enough");
            }
            long result = 0;
            if (bigEndian) {
                result |= (0xFF & this.buffer[this.position + 7]);
                result |= (0xFF00 & (this.buffer[this.position + 6] << 8));
                result |= (0xFF0000 & (this.buffer[this.position + 5] << 16));
                result |= (0xFF000000L & ((long) this.buffer[this.position + 4] << 24));
                result |= (0xFF00000000L & ((long) this.buffer[this.position + 3] << 32));
                result |= (0xFF0000000000L & ((long) this.buffer[this.position + 2] << 40));
                result |= (0xFF000000000000L & ((long) this.buffer[this.position + 1] << 48));
                result |= (0xFF00000000000000L & ((long) this.buffer[this.position] << 56));
            } else {
                result |= (0xFF & this.buffer[this.position]);
                result |= (0xFF00 & (this.buffer[this.position + 1] << 8));
                result |= (0xFF0000 & (this.buffer[this.position + 2] << 16));
                result |= (0xFF000000L & ((long) this.buffer[this.position + 3] << 24));
                result |= (0xFF00000000L & ((long) this.buffer[this.position + 4] << 32));
                result |= (0xFF0000000000L & ((long) this.buffer[this.position + 5] << 40));
                result |= (0xFF000000000000L & ((long) this.buffer[this.position + 6] << 48));
                result |= (0xFF00000000000000L & ((long) this.buffer[this.position + 7] << 56));
            }
            if (verifier != null) {
                if (!verifier.update(this.buffer, this.position, 8)) {
                    throw new IOException("Sign failure");
                }
            }
            this.position += 8;
            return result;
        }
    }
}
