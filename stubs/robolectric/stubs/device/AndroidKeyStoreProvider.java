/*
 * Stand-in for the device's "AndroidKeyStore", which Robolectric's host does not have: a JCA provider whose key
 * store holds, in memory for the life of the process, the RSA key pairs that its key pair generator makes under the
 * alias of the KeyGenParameterSpec. The start and the tests install it with Security.addProvider.
 */
package stubs.device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends java.security.Provider {
	private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<String, KeyPair>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyPairGenerator.RSA", Generator.class.getName());
	}

	/** The public key of a stored pair, as the device key store hands it out. */
	static final class PublicKeyCertificate extends Certificate {
		private final PublicKey key;

		PublicKeyCertificate(PublicKey key) {
			super("X.509");
			this.key = key;
		}

		@Override public PublicKey getPublicKey() { return key; }
		@Override public byte[] getEncoded() { return key.getEncoded(); }
		@Override public void verify(PublicKey k) { }
		@Override public void verify(PublicKey k, String provider) { }
		@Override public String toString() { return "certificate of " + key; }
	}

	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) {
			KeyPair pair = KEYS.get(alias);
			return pair == null ? null : pair.getPrivate();
		}
		@Override public Certificate engineGetCertificate(String alias) {
			KeyPair pair = KEYS.get(alias);
			return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
		}
		@Override public Certificate[] engineGetCertificateChain(String alias) {
			Certificate c = engineGetCertificate(alias);
			return c == null ? null : new Certificate[] { c };
		}
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineStore(OutputStream stream, char[] password) { }
		@Override public void engineLoad(InputStream stream, char[] password) { }
	}

	public static final class Generator extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec))
				throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
			spec = (KeyGenParameterSpec) params;
		}
		@Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }
		@Override public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				rsa.initialize(spec.getAlgorithmParameterSpec());
				KeyPair pair = rsa.generateKeyPair();
				KEYS.put(spec.getKeystoreAlias(), pair);
				return pair;
			} catch (NoSuchAlgorithmException | java.security.NoSuchProviderException | InvalidAlgorithmParameterException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
