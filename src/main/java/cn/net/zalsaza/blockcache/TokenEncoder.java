/*
 * Each method joins some of the engine, account and online strings with "@" as plaintext. It
 * encrypts that text with AesUtil.encryptString under a password that is either a given key, a
 * fixed literal, the account pair itself or an index's decimal text. Results are uppercase hex, or
 * null on failure.
 */
package cn.net.zalsaza.blockcache;

class TokenEncoder
{
    private TokenEncoder()
    {

    }

    public static String encryptWithKey(String engineName, String accid, String online, String basekey)
    {
	return AesUtil.encryptString(engineName, basekey);
    }

    public static String encryptAccount(String engineName, String accid, String online)
    {
	return AesUtil.encryptString(accid + "@" + online, "ENCRYPTION_KEY_PLACEHOLDER");
    }

    public static String encryptAccountSalted(String engineName, String accid, String online)
    {
	return AesUtil.encryptString(engineName + "@" + accid + "@" + online, accid + "@" + online);
    }

    public static String encryptWithIndex(String engineName, String accid, String online, int index)
    {
	// E.g. index 3 encrypts under the password "3".
	return AesUtil.encryptString(engineName + "@" + accid + "@" + online, String.valueOf(index));
    }
}
