package crypto;

public class Protocol21Verifier extends Sha256ChainVerifier {
}
