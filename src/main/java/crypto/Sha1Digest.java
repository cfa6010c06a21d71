package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 over java.security.MessageDigest. size() gives the digest length before digest() is
 * called, and digest() may be called again: it leaves the input fed so far in place until reset().
 */
public class Sha1Digest implements Verifier {
    private final MessageDigest md;

    public Sha1Digest() {
        this("SHA-1");
    }

    protected Sha1Digest(String algorithm) {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean update(byte[] input, int ioffset, int ilen) {
        md.update(input, ioffset, ilen);
        return true;
    }

    @Override
    public boolean updateAll(byte[] input) {
        return update(input, 0, input.length);
    }

    @Override
    public byte[] digest() {
        try {
            return ((MessageDigest) md.clone()).digest();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public void reset() {
        md.reset();
    }

    @Override
    public int size() {
        return md.getDigestLength();
    }
}
