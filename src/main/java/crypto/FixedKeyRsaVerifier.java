package crypto;

import com.honeywell.UpdateService.extract.NativeAPI;

public class FixedKeyRsaVerifier extends RsaSignatureVerifier {
    public  FixedKeyRsaVerifier () {
        super();
        setKey("PublicKey", NativeAPI.h());
    }
}
