/*
 * Wraps JCE DESede encryption with uppercase-hex text encoding, along with MD5 digests of bytes,
 * strings and streams and random alphanumeric strings. desEncrypt and desDecrypt rely on
 * toHexString and hexStringToByte so that ciphertext travels as hex text, and the key-string
 * variants cut keys to 24 characters before use. encryptLoginPass builds a fresh key on each call
 * by interleaving hex of a random string with the current timestamp, following keyPos and timePos;
 * it then encrypts with that key and splices pieces of the key around the two halves of the
 * ciphertext.
 */
package com.weltaria.common.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密操作工具类
 */
public class EncryptUtil {
	/**
	 * keyPos sums to 31 and timePos to 17 (the length of yyyyMMddHHmmssSSS), so the interleaved
	 * key holds 48 hex characters, which is 24 bytes.
	 */
	private static byte[] keyPos = new byte[] { 1, 3, 5, 7, 9, 2, 4 };
	private static byte[] timePos = new byte[] { 1, 3, 3, 3, 3, 1, 3 };
	private static String DES_NAME = "DESede";
	private static String BYTES_ENCODE = "UTF-8";

	/**
	 * 实现3DES加密
	 * 
	 * @param message
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String desEncrypt(String message, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(DES_NAME);
		Key deskey = new SecretKeySpec(key, DES_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, deskey);
		// The result is uppercase hex, two characters per ciphertext byte.
		return toHexString(cipher.doFinal(message.getBytes(BYTES_ENCODE)));
	}

	/**
	 * 实现3DES解密
	 * 
	 * @param cipherText
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String desDecrypt(String cipherText, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance(DES_NAME);
		Key deskey = new SecretKeySpec(key, DES_NAME);
		cipher.init(Cipher.DECRYPT_MODE, deskey);
		// cipherText must be hex as produced by desEncrypt, and the plaintext bytes are read back
		// as UTF-8.
		return new String(cipher.doFinal(hexStringToByte(cipherText)), BYTES_ENCODE);
	}

	/**
	 * 对字节数组进行hash计算，返回MD5串。
	 * 
	 * @param bytes
	 * @return
	 */
	public static String getMd5(byte[] bytes) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytes);

			// A 16-byte MD5 digest becomes 32 hex characters.
			return toHexString(algorithm.digest());

		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 对文件进行MD5摘要
	 * 
	 * @param fileName
	 *            文件名称
	 * @return md5摘要字符串(32位字符)
	 * @throws Exception
	 */
	public static String getFileMD5String(String fileName) throws Exception {
		File file = new File(fileName);
		// A missing file gives "" rather than an exception.
		if (!file.exists())
			return "";

		FileInputStream input = new FileInputStream(file);
		String result = getMD5String(input);
		input.close();
		return result;
	}

	/**
	 * 得到数据流的MD5值（32个字符，每个字符转成16进制）
	 * 
	 * @param input
	 *            数据流
	 * @return md5摘要字符串(32位字符)
	 * @throws Exception
	 */
	public static String getMD5String(InputStream input) throws Exception {

		MessageDigest md = MessageDigest.getInstance("MD5");
		md.reset();

		BufferedInputStream bufferedInput;
		// A caller's BufferedInputStream is used as-is and left open, while any other stream is
		// wrapped, and closing that wrapper closes the caller's stream too.
		if (input instanceof BufferedInputStream) {
			bufferedInput = (BufferedInputStream) input;
		} else {
			bufferedInput = new BufferedInputStream(input);
		}

		int readCount = 0;
		byte[] buffer = new byte[4096];
		while ((readCount = bufferedInput.read(buffer)) > 0) {
			md.update(buffer, 0, readCount);
		}
		if (!(input instanceof BufferedInputStream)) {
			bufferedInput.close();
		}

		byte[] digest = md.digest();
		return toHexString(digest);
	}

	/**
	 * 得到字符串的MD5值（32个字符，每个字符转成16进制）
	 * 
	 * @param input
	 *            字符串
	 * @return md5摘要字符串(32位字符)
	 * @throws Exception
	 */
	public static String getMD5String(String input) throws Exception {
		return getMd5(input.getBytes(BYTES_ENCODE));
	}

	/**
	 * 将字节数组转成16进制写入字符串
	 * 
	 * @param byteArray
	 * @return
	 */
	public static String toHexString(byte[] byteArray) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// Masking with 0xFF turns a signed byte into 0 to 255, so -1 becomes "ff"; single
			// digits get a leading zero, e.g. 10 becomes "0A" after the uppercase step.
			String hex = Integer.toHexString(0xFF & byteArray[i]);
			if (hex.length() == 1) {
				hexString.append("0" + hex);
			} else {
				hexString.append(hex);
			}
		}
		return hexString.toString().toUpperCase();
	}

	/**
	 * 将16进制字符串转换为字节数组
	 * 
	 * @param string
	 *            16进制字符串
	 * @return 字节数组
	 * @throws Exception
	 */
	public static byte[] hexStringToByte(String string) throws Exception {
		// Each byte takes two hex characters ("0AFF" gives 10 and -1); an odd trailing character
		// is ignored, and non-hex text throws NumberFormatException.
		byte[] result = new byte[string.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (0xFF & (Integer.parseInt(string.substring(i * 2, i * 2 + 2), 16)));
		}
		return result;
	}

	/**
	 * 获取一个随机生成的字符串(仅含字母和数字)
	 * 
	 * @param len
	 *            字符串长度
	 * @return
	 */
	public static String getRandomString(int len) {
		Random rd = new SecureRandom(); // 建立随机数
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) { // 产生随机字符
			while (true) {
				// Draws codes 32 to 125 and redraws until it lands on a digit, an uppercase letter
				// or a lowercase letter (62 accepted characters); len 0 returns "".
				int rdGet = Math.abs(rd.nextInt()) % 94 + 32;
				if (((rdGet >= 48) && (rdGet <= 57)) || ((rdGet >= 65) && (rdGet <= 90)) || ((rdGet >= 97) && (rdGet <= 122))) {
					sb.append((char) rdGet);
					break;
				} else {
					continue;
				}
			}
		}
		return sb.toString(); // 返回生成的随机字符串
	}

	/**
	 * 加密(使用指定的key)
	 * 
	 * @param plain
	 *            明文
	 * @param key
	 *            密钥字符串
	 * @return
	 * @throws Exception
	 */
	public static String encryptWithKey(String plain, String key) throws Exception {
		// Only the first 24 characters are kept, while shorter keys pass through unchanged;
		// getBytes uses the platform charset, so the byte count can differ from the character
		// count.
		if (key.length() > 24) {
			key = key.substring(0, 24);
		}
		return EncryptUtil.desEncrypt(plain, key.getBytes());
	}

	/**
	 * 解密(使用指定的key)
	 * 
	 * @param cipher
	 *            密文
	 * @param key
	 *            密钥字符串
	 * @return
	 * @throws Exception
	 */
	public static String decryptWithKey(String cipher, String key) throws Exception {
		if (key.length() > 24) {
			key = key.substring(0, 24);
		}
		return EncryptUtil.desDecrypt(cipher, key.getBytes());
	}

	/**
	 * 对登录密码进行指定逻辑的加密
	 * 
	 * @param pass
	 *            密码原文
	 * @return
	 * @throws Exception
	 */
	public static String encryptLoginPass(String pass) throws Exception {
		String randomKey = getRandomString(24);

		// The 24 ASCII characters become 48 hex characters, and the loop below uses only the first
		// 31 of them.
		randomKey = toHexString(randomKey.getBytes());

		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
		String time = df.format(new java.util.Date());

		int posKey = 0;
		int posTime = 0;
		String hexKey = "";
		// The first round takes 1 key character and 1 time character, the second takes 3 and 3,
		// and so on until all seven rounds are done.
		for (int i = 0; i < EncryptUtil.keyPos.length; i++) {
			hexKey += randomKey.substring(posKey, posKey + EncryptUtil.keyPos[i]);
			posKey += EncryptUtil.keyPos[i];

			hexKey += time.substring(posTime, posTime + EncryptUtil.timePos[i]);
			posTime += EncryptUtil.timePos[i];
		}

		// The timestamp contributes only decimal digits, so the whole 48-character key is valid
		// hex and decodes to 24 bytes.
		String result = EncryptUtil.desEncrypt(pass, hexStringToByte(hexKey));
		// The output layout is key[0,8), the first half of the ciphertext, key[8,16), the second
		// half, then key[16,48); an 8-byte ciphertext (16 hex characters) gives 64 characters in
		// all.
		return hexKey.substring(0, 8) + result.substring(0, result.length() / 2) + hexKey.substring(8, 16) + result.substring(result.length() / 2) + hexKey.substring(16);
	}

}
