package crypto;

public class Protocol20Verifier extends Sha1ChainVerifier {
}
