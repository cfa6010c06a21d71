package crypto;

import com.honeywell.UpdateService.extract.NativeAPI;

import firmware.SignerFactory;

import java.util.Arrays;

public class Sha256RsaVerifier implements Verifier {
    private final Verifier digester = SignerFactory.create(Algorithm.SHA256);
    private final Verifier signer = SignerFactory.create(Algorithm.RSA);

    public Sha256RsaVerifier() {
        signer.setKey("PrivateKey", NativeAPI.d());
    }

    @Override
    public int size() {
        return 0;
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
        return update(input, 0, input.length);
    }

    @Override
    public byte[] digest() {
        return null;
    }

    @Override
    public ByteOrder order() {
        return ByteOrder.REVERSE;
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
    public boolean matches(byte[] signature) {
        if (digester != null && signer != null) {
            byte[] sha256 = digester.digest();
            if (signer.updateAll(signature)) {
                try {
                    byte[] bytes = signer.digest();
                    // Skip the 19-byte header in front of the hash
                    if (bytes.length >= 0x13) {
                        byte[] digest = new byte[bytes.length - 0x13];
                        System.arraycopy(bytes, 0x13, digest, 0, digest.length);
                        return Arrays.equals(sha256, digest);
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
