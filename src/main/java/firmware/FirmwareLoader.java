package firmware;

import com.honeywell.rfidservice.utils.ByteUtils;

import crypto.Verifier;

import java.io.IOException;

class FirmwareLoader {
    private final ArrayInputStream stream;

    private final FirmwareImage registry;

    /**
     * FirmwareLoader require a data stream, and private data-tree at given registry
     *
     * @param is  given data stream of firmware package
     * @param reg given public data-tree as registry
     */
    public FirmwareLoader(ArrayInputStream is, FirmwareImage reg) {
        stream = is;
        registry = reg;
    }

    /**
     * Scan package topology
     *
     * @return whether successfully scan topology
     * @throws IOException loading file would throw error
     */
    public boolean load() throws IOException {
        stream.mark(0);
        byte[] headBuf = new byte[20];
        if (20 != stream.read(headBuf)) {
            stream.reset();
            return false;
        }
        String head = new String(headBuf);
        SectionType type = "silion_slr_module_fw".equals(head)
                ? SectionType.FIRMWARE_SILION_SERIAL
                : SectionType.FIRMWARE_SILION_IH25_FOTA;
        stream.reset();

        switch (type) {
            case FIRMWARE_SILION_IH25_FOTA:
                Verifier verifier = SignerFactory.create(Verifier.Algorithm.HON_SHA1);
                if (verifier == null) {
                    break;
                }
                int hexHashLength = verifier.size() << 1;
                byte[] buffer = new byte[1024];
                byte[] hashBuf = new byte[hexHashLength];
                int available = stream.available();
                if (hexHashLength != stream.read(hashBuf)) {
                    return false;
                }
                int dataLength = available - hexHashLength;
                int chunkLength = dataLength;
                while (chunkLength > 0) {
                    int count = stream.read(buffer, 0, buffer.length);
                    if (count <= 0) {
                        break;
                    }
                    if (!verifier.update(buffer, 0, count)) {
                        return false;
                    }
                    chunkLength -= count;
                }
                if (chunkLength > 0) {
                    return false;
                }
                String hash = ByteUtils.bytes2HexStr(verifier.digest());
                if (!new String(hashBuf).equalsIgnoreCase(hash)) {
                    return false;
                }
                SectionNode node = new SectionNode();
                node.type = type;
                node.range = new DataRange(hexHashLength, dataLength);
                registry.sections.add(node);
                return true;
            case FIRMWARE_SILION_SERIAL:
                node = new SectionNode();
                node.type = type;
                node.range = new DataRange(0, stream.available());
                registry.sections.add(node);
                return true;
        }
        return false;
    }
}
