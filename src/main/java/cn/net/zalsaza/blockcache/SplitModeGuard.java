package cn.net.zalsaza.blockcache;

import org.json.JSONObject;

/**
 * The licence gate of the query jobs. No licence is installed in this build and none can be
 * checked, so the gate refuses: split planning fails with its message, engine queries are answered
 * with SqlQueryParser's code 335, and the web header says so.
 */
public class SplitModeGuard {

	private static final String NO_LICENCE = "no licence is installed: query jobs are refused";

	/**
	 * Appends the refusal to msg and returns false (the second argument, which SplitPlanner sets for
	 * ydb index tables, does not change that).
	 */
	public static boolean checkMode(StringBuffer msg, boolean ydbTable) {
		// The text is appended with no separator, so it runs straight on from anything already in
		// msg.
		msg.append(NO_LICENCE);
		return false;
	}

	/**
	 * Puts "ydbau" = 0 (not licensed) into the answer; the query is not cut short here, so
	 * SqlQueryParser answers it with its code 335.
	 */
	public static boolean isBlocked(JSONObject obj) {
		// Every call sets "ydbau" to 0, and the result is always false.
		obj.put("ydbau", 0);
		return false;
	}

	public static String describe() {
		return "licence: " + NO_LICENCE + "<br>";
	}

	public static void appendDetail(StringBuffer sb, boolean detail) {
		// The detail flag does not change the text.
		sb.append("licence: none installed; split planning and engine queries are refused.<br>");
	}
}
