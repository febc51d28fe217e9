package cn.net.zalsaza.ydb.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import lombok.SneakyThrows;

/**
 * Turns Chinese characters into lower-case pinyin without tones, e.g. "中国" gives "zhongguo".
 */
public class Trans2PinYin {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// ü is written as "v", e.g. "lü" becomes "lv".
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Each Chinese character becomes its first pinyin reading; other characters are kept as they
	 * are.
	 */
	@SneakyThrows
	public static String trans2PinYin(String str) {
		StringBuilder sb = new StringBuilder();
		// Works on chars, so a character outside the Basic Multilingual Plane is copied as its two
		// surrogate halves.
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// null for a character that is not Chinese. A character with several readings always
			// gets the first one, whatever its context.
			String[] py = PinyinHelper.toHanyuPinyinStringArray(ch, FORMAT);
			if (py != null && py.length > 0) {
				sb.append(py[0]);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
