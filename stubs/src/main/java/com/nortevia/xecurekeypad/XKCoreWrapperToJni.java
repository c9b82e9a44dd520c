// Stand-in for the Xecure Keypad's native core (libXKCore_jni.so, the maker's separate library):
// it encrypts what the keypad took with a key from the caller's random value, and decrypts it.
package com.nortevia.xecurekeypad;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keypad's core: AES-256-CBC under SHA-256 of the random value, with an IV drawn from that
 * key, so the same input and random value always give the same hex text (the confirm checks of
 * the windows compare those texts).
 */
public class XKCoreWrapperToJni {
	/** The real core loads its native library here; this one has nothing to load. */
	public static void initializeLibrary(Context aContext) {
	}

	/** Hex text of the encrypted input; null on failure. */
	public static String encryptData(byte[] aPlain, byte[] aRandomValue) {
		try {
			byte[] aOut = newCipher(Cipher.ENCRYPT_MODE, aRandomValue).doFinal(aPlain);
			StringBuilder aHex = new StringBuilder();
			for (byte b : aOut)
				aHex.append(String.format("%02x", b & 0xff));
			return aHex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The input bytes back from encryptData's text; null when the text or random value is wrong. */
	public static byte[] decryptData(String aEncrypted, byte[] aRandomValue) {
		try {
			byte[] aIn = new byte[aEncrypted.length() / 2];
			for (int i = 0; i < aIn.length; i++)
				aIn[i] = (byte) Integer.parseInt(aEncrypted.substring(2 * i, 2 * i + 2), 16);
			return newCipher(Cipher.DECRYPT_MODE, aRandomValue).doFinal(aIn);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher newCipher(int aMode, byte[] aRandomValue) throws Exception {
		MessageDigest aDigest = MessageDigest.getInstance("SHA-256");
		byte[] aKey = aDigest.digest(aRandomValue);
		byte[] aIV = Arrays.copyOf(aDigest.digest(aKey), 16);
		Cipher aCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aCipher.init(aMode, new SecretKeySpec(aKey, "AES"), new IvParameterSpec(aIV));
		return aCipher;
	}

	static byte[] utf8(String aText) {
		return aText.getBytes(StandardCharsets.UTF_8);
	}
}
