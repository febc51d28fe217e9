/*
 * Encrypts text or bytes with AES under a key derived from a password string and returns the
 * ciphertext as uppercase hex. deriveKey seeds a SHA1PRNG generator with the password bytes and
 * lets a KeyGenerator draw a 128-bit key from it. encryptBytes turns that key into a cipher key
 * and hex-encodes the output through toHexString.
 */
package cn.net.zalsaza.blockcache;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class AesUtil
{
    private AesUtil()
    {
    }

    /**
     * Encodes content as UTF-8 and hands the bytes to encryptBytes, so the result is hex
     * ciphertext or null.
     */
    public static String encryptString(String content, String password)
    {
	byte[] bytes = null;
	try
	{
	    bytes = content.getBytes("utf-8");
	}
	catch (UnsupportedEncodingException uee)
	{

	}
	return encryptBytes(bytes, password);
    }

    /**
     * 加密
     *
     * @param bytes 需要加密的内容
     * @param password 加密密码
     * @return
     */
    public static String encryptBytes(byte[] bytes, String password)
    {

	try
	{
	    SecretKey key = deriveKey(password);
	    byte[] raw = key.getEncoded();
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	    Cipher cipher = Cipher.getInstance("AES");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	    byte[] encrypted = cipher.doFinal(bytes);
	    return toHexString(encrypted);
	}
	catch (Throwable ex)
	{
	    // Any failure, from key derivation to doFinal, comes back as null instead of an exception,
	    // so callers must check for null.
	    return null;
	}
    }

    /**
     * 二进制转字符
     *
     * @param buf
     * @return
     */
    public static String toHexString(byte[] buf)
    {
	StringBuffer strbuf = new StringBuffer();
	for (int i = 0; i < buf.length; i++)
	{
	    // Masking with 0xff maps the signed byte into 0..255, e.g. byte -1 becomes 255 and gives
	    // "ff".
	    String hex = Integer.toHexString(buf[i] & 0xff);
	    if (hex.length() == 1)
	    {
		// Single-digit values get a leading zero so each byte takes exactly two characters, e.g.
		// 10 gives "a", then "0A".
		hex = '0' + hex;
	    }
	    strbuf.append(hex.toUpperCase());
	}
	return strbuf.toString();
    }

    public static SecretKey deriveKey(String key)
    {
	try
	{
	    KeyGenerator kgen = KeyGenerator.getInstance("AES");
	    SecureRandom sr;
	    sr = SecureRandom.getInstance("SHA1PRNG");
	    // The generator is seeded before its first use, so the generated key depends on the
	    // password bytes in the platform default charset.
	    sr.setSeed(key.getBytes());
	    kgen.init(128, sr);
	    return kgen.generateKey();
	}
	catch (Exception ex)
	{
	    /// 暂时都这样
	    return new SecretKeySpec(new byte[0], "");
	}

    }
}
