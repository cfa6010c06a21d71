package crypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RsaSignatureVerifier implements Verifier {
    private String publicKey = null;
    private Signature signature = null;

    @Override
    public boolean update(byte[] input, int ioffset, int ilen) {
        if (signature != null) {
            try {
                signature.update(input, ioffset, ilen);
                return true;
            } catch (SignatureException e) {
                return false;
            }
        } else {
            return false;
        }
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
    public boolean matches(byte[] signature) {
        if (this.signature != null) {
            try {
                return this.signature.verify(signature);
            } catch (SignatureException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void reset() {
        if (publicKey != null) {
            try {
                byte[] key = Base64.getDecoder().decode(publicKey.getBytes());

                X509EncodedKeySpec ks = new X509EncodedKeySpec(key);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PublicKey pk = kf.generatePublic(ks);

                signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(pk);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void setKey(String type, String value) {
        if ("PublicKey".equals(type)) {
            if (this.publicKey == null) {
                this.publicKey = value;
                reset();
            }
        }
    }
}
