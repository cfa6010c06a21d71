package crypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaDecryptVerifier implements Verifier {
    private Cipher cipher = null;
    private final List<Byte> buffer = new ArrayList<>();
    private byte[] output = null;
    private String publicKey = null;

    public RsaDecryptVerifier() {
    }

    @Override
    public boolean update(byte[] input, int offset, int ilen) {
        if (cipher != null) {
            byte[] encrypted;
            encrypted = cipher.update(input, offset, ilen);

            for (byte b : encrypted) {
                buffer.add(b);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean updateAll(byte[] input) {
        return update(input, 0, input.length);
    }

    @Override
    public void reset() {
        buffer.clear();
        output = null;
        if (publicKey != null) {
            try {
                byte[] key = Base64.getDecoder().decode(publicKey.getBytes());

                X509EncodedKeySpec ks = new X509EncodedKeySpec(key);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PublicKey pk = kf.generatePublic(ks);

                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, pk);
            } catch (InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
                cipher = null;
            } catch (NoSuchAlgorithmException e) {
                cipher = null;
            }
        }
    }

    @Override
    public byte[] digest() {
        if (cipher != null) {
            if (output != null) {
                return output;
            }
            try {
                byte[] bytes = cipher.doFinal();
                output = new byte[buffer.size() + bytes.length];
                for (int i = 0; i < buffer.size(); i++) {
                    output[i] = buffer.get(i);
                }
                System.arraycopy(bytes, 0, output, buffer.size(), bytes.length);
                return output;
            } catch (BadPaddingException | IllegalBlockSizeException e) {
            }
        }
        return null;
    }

    @Override
    public void setKey(String type, String value) {
        if ("PrivateKey".equals(type)) {
            if (publicKey == null) {
                publicKey = value;
                reset();
            }
        }
    }

    @Override
    public int size() {
        if (output != null) {
            return output.length;
        } else {
            return buffer.size();
        }
    }
}
