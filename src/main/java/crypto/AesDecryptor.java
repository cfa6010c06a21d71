package crypto;

import com.honeywell.UpdateService.extract.NativeAPI;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor implements Verifier {
    private Cipher cipher = null;
    private final List<Byte> buffer = new ArrayList<>();
    private byte[] output = null;

    public AesDecryptor() {
        reset();
    }

    @Override
    public boolean update(byte[] input, int offset, int ilen) {
        if (cipher != null) {
            byte[] encrypted = cipher.update(input, offset, ilen);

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
    public ByteOrder order() {
        return ByteOrder.REVERSE;
    }

    @Override
    public void reset() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = ByteUtils.hexStr2Bytes(NativeAPI.b());
            SecretKeySpec aeskey = new SecretKeySpec(key, "AES");
            byte[] iv = ByteUtils.hexStr2Bytes(NativeAPI.a());
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, aeskey, ivSpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            cipher = null;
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
    public int size() {
        if (output != null) {
            return output.length;
        } else {
            return buffer.size();
        }
    }
}
