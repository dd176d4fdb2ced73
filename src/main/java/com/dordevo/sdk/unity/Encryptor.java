package com.dordevo.sdk.unity;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for PersistentService. The output is the random IV followed by the GCM ciphertext, so a key
 * from another seed fails to decrypt instead of giving garbage.
 */
public class Encryptor {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * Decrypt reads exactly this many leading bytes as the IV, so changing it makes every stored
	 * value unreadable.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/** An AES key made from the SHA-256 digest of the seed's bytes. */
	public static Key getKey(byte[] seed) throws GeneralSecurityException {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
	}

	public static byte[] encrypt(byte[] plain, Key key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call, so encrypting the same plain bytes twice gives different
		// output.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plain);

		// The IV comes first, then the ciphertext with the tag at its end. For example, 5 plain
		// bytes give 12 + 5 + 16 = 33 bytes.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public static byte[] decrypt(byte[] encrypted, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The IV is taken back from the first 12 bytes. A wrong key or altered bytes make doFinal
		// throw rather than return data.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
		return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
	}
}
