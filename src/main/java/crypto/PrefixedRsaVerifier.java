package crypto;

import com.honeywell.UpdateService.extract.NativeAPI;

import firmware.SignerFactory;

import java.util.Arrays;

public class PrefixedRsaVerifier implements Verifier {
    private final static byte[] prefix = NativeAPI.f().getBytes();
    private final Verifier digester = SignerFactory.create(Algorithm.SHA256);
    private final Verifier signer = SignerFactory.create(Algorithm.RSA);

    public PrefixedRsaVerifier() {
        signer.setKey("PrivateKey", NativeAPI.e());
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
                byte[] bytes = signer.digest();
                if (bytes != null && bytes.length >= prefix.length) {
                    for (int i = 0; i < prefix.length; i++) {
                        if (prefix[i] != bytes[i]) {
                            return false;
                        }
                    }
                    byte[] digest = new byte[bytes.length - prefix.length];
                    System.arraycopy(bytes, prefix.length, digest, 0, digest.length);
                    return Arrays.equals(sha256, digest);
                }
            }
        }
        return false;
    }
}
