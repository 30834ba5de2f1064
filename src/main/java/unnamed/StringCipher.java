package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short strings, as Base64 text.
 */
public class StringCipher {
	/**
	 * The licence test decrypts stored values with getKey, so they depend on this key.
	 */
	private static final String defaultKey = "u7Qk2Rz9Lw4Xc1Pn";
	
	public static String getKey() {
		return defaultKey;
	}
	
	public static String encrypt(String text, String key) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch(Exception e) {
			// Encryption failures are thrown unchecked, unlike decrypt, which returns null.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * @return the plain text, or null if the text can't be decrypted with the key
	 */
	public static String decrypt(String text, String key) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch(Exception e) {
			// Bad Base64, a wrong key or bad padding all give null here.
			return null;
		}
	}
	
	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes are the AES key, so they must be 16, 24 or 32 bytes or init
		// throws.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
