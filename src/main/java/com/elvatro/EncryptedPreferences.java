/*
 * Stores strings in a private preferences file in encrypted form: the constructor derives one AES
 * key, getString decrypts an entry, and the Editor encrypts each entry put through it, which
 * reaches the file only on commit. Any cryptographic failure surfaces as IllegalStateException.
 */
package com.elvatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preferences whose values are AES-encrypted with a key made (SHA-256) from the given bytes and
 * the app's package name. Each value is kept in a private preferences file as Base64 of a random
 * IV followed by the cipher text. A null value removes the entry.
 */
public class EncryptedPreferences {

	private final SharedPreferences preferences;
	private final SecretKeySpec secretKey;

	/**
	 * The key is SHA-256 over the given bytes followed by the UTF-8 package name, so its 32 bytes
	 * select AES-256, and the same bytes in another package give another key.
	 */
	private EncryptedPreferences(Context context, byte[] key) throws GeneralSecurityException {
		preferences = context.getSharedPreferences("encrypted_preferences", Context.MODE_PRIVATE);
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(key);
		secretKey = new SecretKeySpec(digest.digest(context.getPackageName().getBytes(StandardCharsets.UTF_8)), "AES");
	}

	public static EncryptedPreferences getInstance(Context context, byte[] key) {
		try {
			return new EncryptedPreferences(context, key);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getString(String key, String defValue) {
		String stored = preferences.getString(key, null);
		if (stored == null) {
			return defValue;
		}
		// The decoded bytes are split: the first 16 are the IV, the rest the cipher text. A wrong
		// key or an altered entry usually fails the padding check and is thrown, not answered with
		// defValue.
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public Editor edit() {
		return new Editor(preferences.edit());
	}

	/**
	 * An inner class, so each put encrypts with the owning instance's key.
	 */
	public class Editor {
		private final SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public Editor putString(String key, String value) {
			if (value == null) {
				editor.remove(key);
				return this;
			}
			try {
				// A fresh random IV per put, so one value stored twice gives different text.
				// Example: "abc" pads to one 16-byte block, so IV plus cipher text is 32 bytes,
				// stored as 44 Base64 characters.
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
				byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
				byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
				System.arraycopy(encrypted, 0, data, 16, encrypted.length);
				editor.putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		/**
		 * Puts and removals reach the file only here.
		 */
		public boolean commit() {
			return editor.commit();
		}
	}
}
