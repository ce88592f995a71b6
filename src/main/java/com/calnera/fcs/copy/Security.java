package com.calnera.fcs.copy;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt/Decrypt Manager utility class.
 *
 */
public final class Security {

	// set secret key 
	private static final Key mxSecretKeyRC4 = new SecretKeySpec(initV10(), "RC4");
	private static final Key mxSecretKeyAES = new SecretKeySpec(initV20(), "AES");
	private static Key mxCustomKeyRC4 = null;
	private static Key mxCustomKeyAES = null;


	private static byte[] initV10() {
		// placeholder key bytes (15 bytes)
		byte[] keyBytes = new byte[0xf];
		return keyBytes;
	}

	private static byte[] initV20() {
		// placeholder key bytes (16 bytes)
		byte[] keyBytes = new byte[0x10];
		return keyBytes;
	}

	/**
	 * Encrypts the stream of bytes, using the custom key if one is set.
	 *
	 * @param origin a array of raw bytes.
	 * @param useRC4 true to use RC4, false to use AES.
	 * @return a array of encrypted bytes.
	 * @exception Exception if and error have occured.
	 */
	public static byte[] ticketEncrypt(final byte[] origin, final boolean useRC4) throws Exception {
		return doIt(origin, Cipher.ENCRYPT_MODE, true, useRC4);
	}

	/**
	 * Decrypts the stream of bytes, using the custom key if one is set.
	 *
	 * @param origin a array of encrypted bytes.
	 * @param useRC4 true to use RC4, false to use AES.
	 * @return a array of raw bytes.
	 * @exception Exception if and error have occured.
	 */
	public static byte[] ticketDecrypt(final byte[] origin, final boolean useRC4) throws Exception {
		return doIt(origin, Cipher.DECRYPT_MODE, true, useRC4);
	}

	/**
	 * Core method used to perform encryption or decryption.
	 *
	 * @param origin a array of bytes.
	 * @param cipherMode specify is an ecryption or decryption operation.
	 * @param useCustomKey true to use the custom key when one is set.
	 * @param useRC4 true to use RC4, false to use AES.
	 * @return a array of bytes.
	 * @exception NoSuchAlgorithmException if the algorithm is not available.
	 * @exception NoSuchPaddingException if invalid option dettected.
	 * @exception InvalidKeyException if the key is corrupt.
	 * @exception IllegalBlockSizeException if the message can't be resolved.
	 * @exception BadPaddingException if the message can't be resolved.
	 */
	private static byte[] doIt(final byte[] origin, final int cipherMode, final boolean useCustomKey, final boolean useRC4)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

		String mxAlgo = "AES";
		Key key = mxSecretKeyAES;

		if (useRC4) {
			mxAlgo = "RC4";
			key = mxSecretKeyRC4;
			if (useCustomKey) {
				if (null != mxCustomKeyRC4) {
					key = mxCustomKeyRC4;
				}
			}
		} else {
			if (useCustomKey) {  
				if (null != mxCustomKeyAES) {
					key = mxCustomKeyAES;
				}
			}
		}

		Cipher cipher = Cipher.getInstance(mxAlgo);
		cipher.init(cipherMode, key);
		byte[] outBytes = cipher.doFinal(origin, 0, origin.length);
		return outBytes;
	}

	/**
	 * Set the cusomer specific secret Key
	 * 
	 * @param secretKey a array of bytes.
	 */
	public static synchronized void setCustomKey(final byte[] secretKey) {
		if (null != secretKey) {
			mxCustomKeyRC4 = new SecretKeySpec(secretKey, "RC4");
			mxCustomKeyAES = new SecretKeySpec(secretKey, "AES");
		}
	}

	/**
	 * Encrypts the stream of bytes with RC4 and the built-in key.
	 *
	 * @param origin bytes.
	 * @return encrypted bytes.
	 * @exception Exception if and error have occured.
	 */
	public static byte[] encrypt(final byte[] origin) throws Exception {
		return doIt(origin, Cipher.ENCRYPT_MODE, false, true);
	}

	/**
	 * Decrypts the stream of bytes with RC4 and the built-in key.
	 *
	 * @param origin a array of encrypted bytes.
	 * @return decrypted bytes.
	 * @exception Exception if and error have occured.
	 */
	public static byte[] deCrypt(final byte[] origin) throws Exception {
		return doIt(origin, Cipher.DECRYPT_MODE, false, true);
	}
}
