package crypto;

/**
 * SHA-256, with the same contract as Sha1Digest.
 */
public class Sha256Digest extends Sha1Digest {
    public Sha256Digest() {
        super("SHA-256");
    }
}
