package cn.net.zalsaza.ydb.utils;

import java.text.SimpleDateFormat;

/**
 * Date formats shared across the code base. SimpleDateFormat is not thread safe, so each pattern
 * keeps one instance per thread.
 */
public class DateFormatUtils {

	public static class DateFormat {
		/**
		 * One instance per thread is reused by every later caller on that thread. A caller who
		 * changes its time zone or leniency changes it for them too.
		 */
		private static final ThreadLocal<SimpleDateFormat> yyyyMMdd = pattern("yyyyMMdd");
		private static final ThreadLocal<SimpleDateFormat> yyyyMMddHH = pattern("yyyyMMddHH");
		private static final ThreadLocal<SimpleDateFormat> yyyyMMddHHmm = pattern("yyyyMMddHHmm");
		private static final ThreadLocal<SimpleDateFormat> yyyyMMddHHmmss = pattern("yyyyMMddHHmmss");
		private static final ThreadLocal<SimpleDateFormat> yyyy_MM_dd_HH_mm_ss = pattern("yyyy-MM-dd HH:mm:ss");
		private static final ThreadLocal<SimpleDateFormat> H = pattern("H");
		private static final ThreadLocal<SimpleDateFormat> HH = pattern("HH");

		/**
		 * Each thread builds its own formatter on its first get(). A returned formatter must not
		 * be handed to another thread.
		 */
		private static ThreadLocal<SimpleDateFormat> pattern(final String pattern) {
			return new ThreadLocal<SimpleDateFormat>() {
				@Override
				protected SimpleDateFormat initialValue() {
					return new SimpleDateFormat(pattern);
				}
			};
		}

		public static SimpleDateFormat get_yyyyMMdd() {
			return yyyyMMdd.get();
		}

		public static SimpleDateFormat get_yyyyMMddHH() {
			return yyyyMMddHH.get();
		}

		public static SimpleDateFormat get_yyyyMMddHHmm() {
			return yyyyMMddHHmm.get();
		}

		public static SimpleDateFormat get_yyyyMMddHHmmss() {
			return yyyyMMddHHmmss.get();
		}

		public static SimpleDateFormat get_yyyy_MM_dd_HH_mm_ss() {
			return yyyy_MM_dd_HH_mm_ss.get();
		}

		/** Hour of day without padding, e.g. "7". */
		public static SimpleDateFormat get_H() {
			return H.get();
		}

		/** Hour of day padded to two digits, e.g. "07". */
		public static SimpleDateFormat get_HH() {
			return HH.get();
		}
	}
}
