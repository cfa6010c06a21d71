package crypto;

import com.honeywell.UpdateService.extract.NativeAPI;
import com.honeywell.rfidservice.utils.ByteUtils;

import firmware.SignerFactory;

public class Sha256ChainVerifier implements Verifier {
    private static final String suffix = NativeAPI.c();
    private static final String expectedPrefix = NativeAPI.i();
    private final Verifier digester;
    private final Verifier signer;

    public Sha256ChainVerifier() {
        digester = SignerFactory.create(Algorithm.SHA256);
        signer = SignerFactory.create(Algorithm.SHA256);
    }

    @Override
    public boolean update(byte[] input, int ioffset, int ilen) {
        if (digester != null) {
            return digester.update(input, ioffset, ilen);
        }
        return false;
    }

    @Override
    public boolean updateAll(byte[] input) {
        if (digester != null) {
            return digester.updateAll(input);
        }
        return false;
    }

    @Override
    public byte[] digest() {
        if (digester != null && signer != null) {
            byte[] hashBytes = digester.digest();
            if (hashBytes != null) {
                // Re-hash until the result no longer starts with the prefix
                boolean miss;
                do {
                    String digest = ByteUtils.bytes2HexStr(hashBytes).toUpperCase() + suffix;
                    signer.reset();
                    if (!signer.updateAll(digest.getBytes())) {
                        miss = true;
                        break;
                    }
                    hashBytes = signer.digest();
                    miss = new String(hashBytes).startsWith(expectedPrefix);
                } while (miss);
                if (!miss) {
                    return hashBytes;
                }
            }
        }
        return null;
    }

    @Override
    public void reset() {
        if (digester != null) {
            digester.reset();
        }
        if (signer != null) {
            signer.reset();
        }
    }

    @Override
    public int size() {
        if (signer != null) {
            return signer.size();
        } else {
            return 0;
        }
    }
}
