/*
 * Encrypts and decrypts strings with AES. encrypt draws a fresh IV, ciphers the UTF-8 bytes and
 * packs the IV and the cipher text into one Base64 string. decrypt splits that string apart again
 * and needs the same key. Each call builds its own Cipher, so calls share no state.
 */
package br.com.calnono.frm.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the bytes of the key (env.crypto.key, 16 bytes by default). The
 * result is the random IV followed by the cipher text, in Base64.
 */
public final class CryptoHelper {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	public static String encrypt(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
			NoSuchProviderException, InvalidAlgorithmParameterException {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV on each call makes the same text and key give a different result every
		// time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// AES accepts only 16, 24 or 32 key bytes; a key with any other UTF-8 length fails here
		// with InvalidKeyException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// copyOf puts the IV at offsets 0 to 15 and leaves room after it. For example, "abc" pads
		// to one 16-byte block, so the result is 32 bytes, or 44 Base64 characters.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}

	public static String decrypt(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException,
			InvalidAlgorithmParameterException {
		byte[] data = Base64.getDecoder().decode(text);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The first 16 decoded bytes are read as the IV; input shorter than that fails before any
		// deciphering.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

}
