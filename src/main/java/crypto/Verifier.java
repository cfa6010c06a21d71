package crypto;

import java.util.Arrays;

public interface Verifier {
    /**
     * Updating from a byte buffer
     *
     * @param input   byte buffer
     * @param ioffset buffer offset
     * @param ilen    data length
     * @return whether data accepted
     */
    boolean update(byte[] input, int ioffset, int ilen);

    /**
     * Updating from a byte buffer fully
     *
     * @param input byte buffer
     * @return whether data accepted
     */
    boolean updateAll(byte[] input);

    /**
     * Digest input bytes
     *
     * @return digest result
     */
    byte[] digest();

    default ByteOrder order() {
        return ByteOrder.SAME;
    }

    /**
     * Check signature consists
     *
     * @param signature signature to be validated
     * @return whether signature matches
     */
    default boolean matches(byte[] signature) {
        return Arrays.equals(digest(), signature);
    }

    void reset();

    int size();

    default void setKey(String type, String value) {
    }

    enum ByteOrder {
        SAME,
        REVERSE,
    }

    enum Algorithm {
        DUMMY,  // Dummy Signer
        SHA1,
        HON_SHA1,
        SHA256,
        RSA,
        HON_IH45,
        HON_SHA256,
        AES128,
        PROTOCOL_2_0,
        PROTOCOL_2_1,
        HON_IH40,
        RSA_WITH_SHA256,
        HON_RSA_WITH_SHA256_2048,
    }
}
