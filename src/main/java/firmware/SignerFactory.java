package firmware;

import com.honeywell.rfidservice.utils.ByteUtils;

import crypto.AesDecryptor;
import crypto.FixedKeyRsaVerifier;
import crypto.NullVerifier;
import crypto.PrefixedRsaVerifier;
import crypto.Protocol20Verifier;
import crypto.Protocol21Verifier;
import crypto.RsaDecryptVerifier;
import crypto.RsaSignatureVerifier;
import crypto.Sha1ChainVerifier;
import crypto.Sha1Digest;
import crypto.Sha256ChainVerifier;
import crypto.Sha256Digest;
import crypto.Sha256RsaVerifier;
import crypto.Verifier;

public class SignerFactory {

    public static Verifier.Algorithm algorithmAt(int index) {
        Verifier.Algorithm values[] = Verifier.Algorithm.values();
        if (index < 0 || index >= values.length) {
            return null;
        } else {
            return values[index];
        }
    }

    public static Verifier create(Verifier.Algorithm algorithm) {
        switch (algorithm) {
            case DUMMY:
                return new NullVerifier();
            case SHA1:
                return new Sha1Digest();
            case HON_SHA1:
                return new Sha1ChainVerifier();
            case SHA256:
                return new Sha256Digest();
            case HON_SHA256:
                return new Sha256ChainVerifier();
            case RSA:
                return new RsaDecryptVerifier();
            case RSA_WITH_SHA256:
                return new RsaSignatureVerifier();
            case HON_RSA_WITH_SHA256_2048:
                return new FixedKeyRsaVerifier();
            case HON_IH40:
                return new Sha256RsaVerifier();
            case HON_IH45:
                return new PrefixedRsaVerifier();
            case AES128:
                return new AesDecryptor();
            case PROTOCOL_2_0:
                return new Protocol20Verifier();
            case PROTOCOL_2_1:
                return new Protocol21Verifier();
            default:
                return null;
        }
    }

    /**
     * Feed an integer value to the verifier
     *
     * @param verifier  verifier
     * @param bigEndian byte order flag passed to int2byte
     * @return whether data accepted
     */
    public static boolean verifyInt(Verifier verifier, boolean bigEndian, int value) {
        return verifier.updateAll(ByteUtils.int2byte(value, bigEndian));
    }
}
