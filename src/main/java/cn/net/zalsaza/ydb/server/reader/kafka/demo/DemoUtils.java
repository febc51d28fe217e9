/*
 * Builds random demo values by choosing uniformly from fixed tables through one shared Random:
 * rInt is the single source of randomness, and pick uses it to index a table. The instance methods
 * keep no state of their own, so every instance behaves the same.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.demo;

import java.util.Random;

/**
 * Random test data for the import demos: numbers, plate numbers, phone numbers, names, places,
 * speeds and driving directions.
 */
public class DemoUtils {
	/**
	 * Shared by all instances and methods; java.util.Random is safe to call from several threads,
	 * though they contend on its seed.
	 */
	private static final Random RANDOM = new Random();

	private static final String[] PLATE_PROVINCES = { "京", "津", "沪", "渝", "冀", "晋", "辽", "吉", "黑", "苏", "浙", "皖", "闽", "赣",
			"鲁", "豫", "鄂", "湘", "粤", "琼", "川", "贵", "云", "陕", "甘", "青" };
	private static final String PLATE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String PLATE_CHARS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String[] PHONE_PREFIXES = { "130", "131", "132", "133", "135", "136", "137", "138", "139", "150", "151",
			"152", "155", "156", "158", "159", "170", "176", "177", "180", "181", "186", "187", "188", "189" };
	private static final String[] SURNAMES = { "王", "李", "张", "刘", "陈", "杨", "黄", "赵", "吴", "周", "徐", "孙", "马", "朱", "胡",
			"郭", "何", "林", "罗", "高" };
	private static final String[] GIVEN_NAMES = { "伟", "芳", "娜", "敏", "静", "丽", "强", "磊", "军", "洋", "勇", "艳", "杰", "娟", "涛",
			"明", "超", "秀英", "霞", "平", "刚", "桂英", "志强", "建华" };
	private static final String[][] CITIES = { { "北京", "北京" }, { "上海", "上海" }, { "天津", "天津" }, { "重庆", "重庆" },
			{ "广东", "广州" }, { "广东", "深圳" }, { "浙江", "杭州" }, { "浙江", "宁波" }, { "江苏", "南京" }, { "江苏", "苏州" },
			{ "福建", "福州" }, { "福建", "厦门" }, { "山东", "济南" }, { "山东", "青岛" }, { "湖北", "武汉" }, { "湖南", "长沙" },
			{ "四川", "成都" }, { "陕西", "西安" }, { "河南", "郑州" }, { "辽宁", "沈阳" } };
	private static final String[] XIAOQU_WORDS = { "阳光", "幸福", "和平", "锦绣", "翠苑", "金色", "东方", "绿城", "华府", "书香", "滨江",
			"世纪", "明珠", "桃源", "春天" };
	private static final String[] XIAOQU_KINDS = { "花园", "小区", "家园", "公寓", "新村", "苑", "府" };
	private static final String[] DIRECTIONS = { "东", "南", "西", "北", "东南", "东北", "西南", "西北" };

	/**
	 * A random int from 0 to max - 1.
	 */
	public static int rInt(int max) {
		// max must be positive: nextInt throws IllegalArgumentException for zero or a negative
		// bound.
		return RANDOM.nextInt(max);
	}

	private static String pick(String[] values) {
		// Each element is equally likely; an empty array would reach rInt with 0 and throw.
		return values[rInt(values.length)];
	}

	/**
	 * A province abbreviation, a letter and five letters or digits, e.g. 浙A3K82Q.
	 */
	public String getPlateNo() {
		StringBuilder sb = new StringBuilder(pick(PLATE_PROVINCES));
		sb.append(PLATE_LETTERS.charAt(rInt(PLATE_LETTERS.length())));
		for (int i = 0; i < 5; i++) {
			// Each of the five characters is drawn from the 34 in PLATE_CHARS.
			sb.append(PLATE_CHARS.charAt(rInt(PLATE_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * An 11-digit mobile number.
	 */
	public String phone() {
		StringBuilder sb = new StringBuilder(pick(PHONE_PREFIXES));
		for (int i = 0; i < 8; i++) {
			// rInt(10) is 0 to 9, so each append adds exactly one digit: three prefix digits plus
			// eight give 11.
			sb.append(rInt(10));
		}
		return sb.toString();
	}

	public String nick() {
		return pick(SURNAMES) + pick(GIVEN_NAMES);
	}

	/**
	 * Province and city.
	 */
	public String[] city() {
		String[] c = CITIES[rInt(CITIES.length)];
		// A new array is returned, so a caller that changes it leaves CITIES untouched.
		return new String[] { c[0], c[1] };
	}

	public String xiaoqu() {
		// One word plus one kind, e.g. 阳光 and 花园 give 阳光花园.
		return pick(XIAOQU_WORDS) + pick(XIAOQU_KINDS);
	}

	/**
	 * Km/h, from 0 to 149.
	 */
	public int speed() {
		return rInt(150);
	}

	public String direction() {
		return pick(DIRECTIONS);
	}
}
