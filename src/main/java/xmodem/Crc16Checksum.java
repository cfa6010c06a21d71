package xmodem;

/**
 * CRC-16/XMODEM: polynomial 0x1021, initial value 0, no reflection, no final XOR. "123456789"
 * gives 0x31C3.
 */
public class Crc16Checksum implements Checksum {

    @Override
    public int getSize() {
        return 2;
    }

    @Override
    public long calculate(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
