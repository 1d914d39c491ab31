/*
 * Encrypts a file into another file and decrypts such files back, with one AES key that every call
 * rebuilds the same way: a SHA1PRNG generator from the "Crypto" provider is seeded with the bytes
 * of PWD and passed to a KeyGenerator. The input is processed in fixed-size chunks, and each chunk
 * goes through its own doFinal call, so the encrypted file is a series of separately padded
 * pieces. The decrypt methods only read files written by encrypt, because they read in chunks
 * sized to match those pieces.
 */
package com.bradarel.cache;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AttachmentUtils {
	public final static String PWD = "PASSWORD_PLACEHOLDER";
	private static final String TAG = AttachmentUtils.class.getName();

	/**
	 * Size of one encrypted chunk: with the cipher's padding, a full 1024-byte plaintext chunk
	 * gains one 16-byte block and becomes 1040 bytes, so each decrypt read lines up with one
	 * encrypt write.
	 */
	public static final int decryptByte = 1040;
	/**
	 * Plaintext bytes encrypted per doFinal call; changing this without changing decryptByte to
	 * match breaks decryption of the files produced.
	 */
	public static final int encryptByte = 1024;
	/**
	 * AES key size in bits, passed to KeyGenerator.init in every method.
	 */
	public static final int keyLength = 128;

	/**
	 * 加密
	 * 
	 * @param fileIn 加密源
	 * @param savePath 加密文件存放的路径
	 * @return 加密后的文件
	 */
	public static File encrypt(File fileIn, String savePath) {

		long t_a = System.currentTimeMillis();
		File fileOut = new File(savePath);
		Log.i(TAG, "加密输出路径  : " + fileOut.getAbsolutePath());
		try {
			FileInputStream fis = new FileInputStream(fileIn);

			// 產生随机密鑰
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");// 設定演算式。
			// Seeding before init makes the generator's output depend on PWD, which the decrypt
			// methods rely on to rebuild the key that encrypt used.
			secureRandom.setSeed(PWD.getBytes());// 密碼，注意加密與解密的密碼必須相同。
			kgen.init(keyLength, secureRandom);
			SecretKey skey = kgen.generateKey();// 產生随机密鑰。
			byte[] raw = skey.getEncoded(); // 返回在这种密钥机制中被实现的一个基本格式密钥，或者当密钥不支持编码时返回 null.
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			// 加密
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			byte[] bytIn = new byte[encryptByte];

			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileOut));
			int len = 0;

			// read returns -1 at end of file, which ends the loop. doFinal finishes the cipher for
			// each chunk, so every chunk is padded on its own; a final 100-byte chunk, for
			// example, becomes 112 bytes.
			while ((len = fis.read(bytIn)) > 0) {
				byte[] bytOut = cipher.doFinal(bytIn, 0, len);
				fos.write(bytOut, 0, bytOut.length);
			}

			fos.close();
			fis.close();
		} catch (Exception e) {
			// A failure is only printed and fileOut is still returned, so it may be missing, empty
			// or partly written; callers can't tell success from the return value.
			e.printStackTrace();
		}
		long t_b = System.currentTimeMillis();
		Log.v(TAG, "加密时间   : " + (t_b - t_a));
		return fileOut;
	}

	/**
	 * 解密文件（源路径当前文件目录，目标文件名为temp）
	 * 
	 * @param fileIn
	 *            要解密的文件
	 * @return 解密后的文件
	 */
	public static File decrypt(File fileIn) {
		long d_sTime = System.currentTimeMillis();
		// Output always goes to a file named temp in the input's directory, so each call replaces
		// the previous result.
		File fileOut = new File(fileIn.getParentFile(), "temp");
		Log.i(TAG, "解密输出路径  : " + fileOut.getAbsolutePath());
		try {
			if (fileOut.exists()) {
				fileOut.delete();
			}
			FileInputStream fis = new FileInputStream(fileIn);
			// 產生随机密鑰
			KeyGenerator kgen = KeyGenerator.getInstance("AES");

			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");// 設定演算式。

			secureRandom.setSeed(PWD.getBytes());// 密碼，注意加密與解密的密碼必須相同。
			kgen.init(keyLength, secureRandom);
			SecretKey skey = kgen.generateKey();// 產生随机密鑰。

			byte[] raw = skey.getEncoded(); // 返回在这种密钥机制中被实现的一个基本格式密钥，或者当密钥不支持编码时返回 null.

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			// 解密
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			byte[] bytIn = new byte[decryptByte];

			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileOut));
			int len = 0;

			// Each read must return one whole encrypted piece (1040 bytes, or the shorter last
			// one) for doFinal to see complete padding. A read split anywhere else makes doFinal
			// throw, and decryption stops in the catch.
			while ((len = fis.read(bytIn)) > 0) {
				byte[] bytOut = cipher.doFinal(bytIn, 0, len);
				fos.write(bytOut, 0, bytOut.length);
			}

			fos.close();
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		long d_eTime = System.currentTimeMillis();
		Log.v(TAG, "解密时间  : " + (d_eTime - d_sTime));

		return fileOut;
	}

	/**
	 * 解密文件（源路径当前文件目录，目标文件名由传入参数指定）
	 * 
	 * @param fileIn
	 *            要解密的文件
	 * @param fileName
	 *            目标文件的名字
	 * @return 解密后的文件
	 */
	public static File decrypt(File fileIn, String fileName) {
		long d_sTime = System.currentTimeMillis();
		// Works like decrypt(File), except that fileName sets the output name, still in the
		// input's directory.
		File fileOut = new File(fileIn.getParentFile(), fileName);
		Log.i(TAG, "解密输出路径  : " + fileOut.getAbsolutePath());
		try {
			if (fileOut.exists()) {
				fileOut.delete();
			}
			FileInputStream fis = new FileInputStream(fileIn);
			// 產生随机密鑰
			KeyGenerator kgen = KeyGenerator.getInstance("AES");

			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");// 設定演算式。

			secureRandom.setSeed(PWD.getBytes());// 密碼，注意加密與解密的密碼必須相同。
			kgen.init(keyLength, secureRandom);
			SecretKey skey = kgen.generateKey();// 產生随机密鑰。

			byte[] raw = skey.getEncoded(); // 返回在这种密钥机制中被实现的一个基本格式密钥，或者当密钥不支持编码时返回 null.

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

			// 解密
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			byte[] bytIn = new byte[decryptByte];
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileOut));
			int len = 0;

			while ((len = fis.read(bytIn)) > 0) {
				byte[] bytOut = cipher.doFinal(bytIn, 0, len);
				fos.write(bytOut, 0, bytOut.length);
			}

			fos.close();
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		long d_eTime = System.currentTimeMillis();
		Log.v("MIMEUtils", "解密时间  : " + (d_eTime - d_sTime));

		return fileOut;
	}
}
