package crypto;

public class NullVerifier implements Verifier {
    @Override
    public boolean update(byte[] input, int ioffset, int ilen) {
        return false;
    }

    @Override
    public boolean updateAll(byte[] input) {
        return false;
    }

    @Override
    public byte[] digest() {
        return new byte[0];
    }

    @Override
    public void reset() {

    }

    @Override
    public int size() {
        return 0;
    }
}
