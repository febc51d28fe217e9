/*
 * Static string helpers: checks of a row against several regexes, split and cut routines, length
 * caps for log text, joining, and a term builder. analysisSplit turns each character into one
 * term, with digits becoming pinyin words. proximity concatenates every run of consecutive terms
 * of a given length. proximity_forbuild applies this at several window sizes. proximity_forSearch
 * applies one window size shared by all star-separated pieces. Every result is a space-separated
 * string.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.blockcache.YdbSqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

    private static final String EMPTY = "";

    /**
     * Splits on one char. With preserveAllTokens, empty tokens are kept: "a,,b" gives [a, , b],
     * ",a" gives [, a] and "a," gives [a, ]. Without it, they are dropped. An empty str gives an
     * empty array.
     */
    private static String[] splitWorker(String str, char separatorChar, boolean preserveAllTokens) {
        int len = str.length();
        List list = new ArrayList();
        int i = 0, start = 0;
        boolean match = false;
        boolean lastMatch = false;
        while (i < len) {
            if (str.charAt(i) == separatorChar) {
                if (match || preserveAllTokens) {
                    list.add(str.substring(start, i));
                    match = false;
                    lastMatch = true;
                }
                start = ++i;
                continue;
            }
            lastMatch = false;
            match = true;
            i++;
        }
        if (match || (preserveAllTokens && lastMatch)) {
            list.add(str.substring(start, i));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Each pattern must match the whole row, as String.matches requires. With no patterns the
     * result is true.
     */
    public static boolean matchall(String row, String... matchcondition) {
        for (String mt : matchcondition) {
            if (!row.matches(mt)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Returns on the first pattern that matches the whole row. With no patterns the result is
     * false.
     */
    public static boolean matchone(String row, String... matchcondition) {
        for (String mt : matchcondition) {
            if (row.matches(mt)) {
                return true;
            }
        }
        return false;

    }

    /**
     * news must have at least indexs.length slots. Slots past that keep their old values and are
     * still passed to format. Example: olds [a, b, c], indexs [2, 0], format "%s-%s" gives "c-a".
     */
    public static String fillIndex(Object[] olds, int[] indexs, Object[] news, String format) {
        for (int i = 0; i < indexs.length; i++) {
            news[i] = olds[indexs[i]];
        }
        return String.format(format, news);
    }

    /**
     * Only the part before the separator goes through YdbSqlUtils.decodeExpr. The remainder is
     * returned as cut.
     */
    public static String[] cutByMayDecodeFirstIndexof(String str, String cutBy, String defaultValue) {
        String[] rc = cutByFirstIndexof(str, cutBy, defaultValue);
        rc[0] = YdbSqlUtils.decodeExpr(rc[0]);
        return rc;
    }

    /**
     * Cuts at the first occurrence. The second element falls back to defaultValue when the
     * separator is absent or when nothing follows it, so "ab@@" with "@@" gives [ab, de], not [ab,
     * ].
     */
    public static String[] cutByFirstIndexof(String str, String cutBy, String defaultValue) {

        int index = str.indexOf(cutBy);
        if (index < 0) {
            return new String[]{
                    str, defaultValue
            };
        } else {
            String s1 = str.substring(0, index);
            String s2 = defaultValue;
            index = index + cutBy.length();
            if (index < str.length()) {
                s2 = str.substring(index);
            }
            return new String[]{
                    s1, s2
            };
        }
    }

    public static String[] cutByLastIndexof(String str, String cutBy, String defaultValue) {
        int index = str.lastIndexOf(cutBy);

        if (index < 0) {
            index = str.length();
        }

        String s1 = str.substring(0, index);
        String s2 = defaultValue;
        index = index + cutBy.length();
        if (index < str.length()) {
            s2 = str.substring(index);
        }
        return new String[]{
                s1, s2
        };

    }

    public static void main(String[] args) {
        System.out.println(Arrays.toString(StringUtils.cutByFirstIndexof("111@@3@@133", "@@", "de")));
        System.out.println(Arrays.toString(StringUtils.cutByFirstIndexof("111@@3@@133", "@@@", "de")));
        System.out.println(Arrays.toString(StringUtils.cutByFirstIndexof("@@3@@133", "@@", "de")));
    }

    /**
     * Always keeps empty tokens.
     */
    public static final String[] splitWorker(String str, char separatorChar) {
        return splitWorker(str, separatorChar, true);
    }

    /**
     * Splits on the separator as a whole string, with no token limit, keeping empty tokens. A null
     * or empty separator falls back to a whitespace split.
     */
    public static final String[] splitWorker(String str, String separator) {
        return splitByWholeSeparatorWorker(str, separator, -1, true);
    }

    /**
     * Returned for every empty input. A zero-length array has no elements to change, so one
     * instance serves all callers.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * sizePlus1 counts the tokens emitted. When a token would be the max-th, i jumps to len, so
     * that token runs to the end of str. For "a b c" with max 2: the first space emits "a", then
     * the second space emits "b c". A max of zero or below never equals sizePlus1, so there is no
     * limit.
     */
    private static String[] splitWorker(String str, String separatorChars, int max, boolean preserveAllTokens) {

        if (str == null) {
            return null;
        }
        int len = str.length();
        if (len == 0) {
            return EMPTY_STRING_ARRAY;
        }
        List list = new ArrayList();
        int sizePlus1 = 1;
        int i = 0, start = 0;
        boolean match = false;
        boolean lastMatch = false;
        if (separatorChars == null) {
            // Null separator means use whitespace
            while (i < len) {
                if (Character.isWhitespace(str.charAt(i))) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else if (separatorChars.length() == 1) {
            // Optimise 1 character case
            char sep = separatorChars.charAt(0);
            while (i < len) {
                if (str.charAt(i) == sep) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else {
            // standard case
            while (i < len) {
                if (separatorChars.indexOf(str.charAt(i)) >= 0) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        }
        if (match || (preserveAllTokens && lastMatch)) {
            list.add(str.substring(start, i));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * For "a::b::::c" with "::": "a" and "b" are emitted, the adjacent pair at index 6 gives "",
     * and the final indexOf of -1 gives "c". The result is [a, b, , c]. When the token count
     * reaches max, the rest of str from beg becomes the last token.
     */
    private static String[] splitByWholeSeparatorWorker(String str, String separator, int max, boolean preserveAllTokens) {
        if (str == null) {
            return null;
        }

        int len = str.length();

        if (len == 0) {
            return EMPTY_STRING_ARRAY;
        }

        if ((separator == null) || (EMPTY.equals(separator))) {
            // Split on whitespace.
            return splitWorker(str, null, max, preserveAllTokens);
        }

        int separatorLength = separator.length();

        ArrayList substrings = new ArrayList();
        int numberOfSubstrings = 0;
        int beg = 0;
        int end = 0;
        while (end < len) {
            end = str.indexOf(separator, beg);

            if (end > -1) {
                if (end > beg) {
                    numberOfSubstrings += 1;

                    if (numberOfSubstrings == max) {
                        end = len;
                        substrings.add(str.substring(beg));
                    } else {
                        substrings.add(str.substring(beg, end));

                        beg = end + separatorLength;
                    }
                } else {
                    // We found a consecutive occurrence of the separator.
                    if (preserveAllTokens) {
                        numberOfSubstrings += 1;
                        if (numberOfSubstrings == max) {
                            end = len;
                            substrings.add(str.substring(beg));
                        } else {
                            substrings.add(EMPTY);
                        }
                    }
                    beg = end + separatorLength;
                }
            } else {
                // Runs even when beg equals len, so a trailing separator, as in "a::", yields a
                // final empty token.
                substrings.add(str.substring(beg));
                end = len;
            }
        }

        return (String[]) substrings.toArray(new String[substrings.size()]);
    }

    public static String cutForLog(String line) {
        // Concatenating with "" turns null into "null", so the result is never null. The text is
        // capped at 5120 chars.
        line = "" + line;
        line = line.substring(0, Math.min(line.length(), 5120));
        return line;
    }

    public static String cutForLog2048(String line) {
        line = "" + line;
        line = line.substring(0, Math.min(line.length(), 2048));
        return line;
    }

    public static String cutForLog1024(String line) {
        line = "" + line;
        line = line.substring(0, Math.min(line.length(), 1024));
        return line;
    }


    /**
     * The delimiter is only placed between terms. An empty list gives "".
     */
    public static String join(List<String> terms, String delim) {
        StringBuffer rc = new StringBuffer();
        String join = "";
        for (String in : terms) {
            rc.append(join).append(in);
            join = delim;
        }
        return rc.toString();
    }

    public static String join(String[] terms, String delim) {
        StringBuffer rc = new StringBuffer();
        String join = "";
        for (String in : terms) {
            rc.append(join).append(in);
            join = delim;
        }
        return rc.toString();
    }

    /**
     * Pinyin words for the digits 0 to 9, indexed by digit value.
     */
    static String[] TRANS = {
            "ling", "yi", "er", "san", "si", "wu", "liu", "qi", "ba", "jiu"
    };

    /**
     * Produces one term per char of the lowercased line. A digit becomes its TRANS word. A char
     * below 0xFF stays as is. Any other char uses the Trans2PinYin result, or itself when that
     * result is null or empty. Chars below '0' give a negative ix and skip the digit branch.
     */
    public static String[] analysisSplit(String line) {
        line = line.toLowerCase();
        String[] rc = new String[line.length()];
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            int ix = ch - '0';
            if (ix >= 0 && ix < TRANS.length) {
                rc[i] = TRANS[ix];
            } else if (ch < 0xFF) {
                rc[i] = String.valueOf(ch);
            } else {

                rc[i] = Trans2PinYin.trans2PinYin(String.valueOf(ch));

                if (rc[i] == null || rc[i].isEmpty()) {
                    rc[i] = String.valueOf(ch);
                }
            }
        }
        return rc;
    }

    /**
     * Joins each window of needCount consecutive terms and follows it with a space. Terms [a, b,
     * c] with needCount 2 give "ab bc ". If needCount exceeds the term count, len is negative and
     * the result is "".
     */
    public static String proximity(String[] terms, int needCount) {
        StringBuilder rc = new StringBuilder();
        for (int i = 0, len = terms.length - needCount; i <= len; i++) {
            for (int j = 0; j < needCount; j++) {
                rc.append(terms[i + j]);
            }
            rc.append(" ");
        }
        return rc.toString();
    }

    /**
     * The largest and smallest window sizes. They are not final, so changing them affects all
     * later calls.
     */
    static int DIVCOUNT = 4;
    static int DIVCOUNT_MIN = 2;

    /**
     * Windows run from size 4 down to min(2, term count), each followed by an extra space. For
     * "abc": size 4 adds only " ", size 3 adds "abc  ", and size 2 adds "ab bc  ".
     */
    public static String proximity_forbuild(String line) {
        String[] terms = analysisSplit(line);

        StringBuilder rc = new StringBuilder();
        for (int divcount = DIVCOUNT, mindivcount = DIVCOUNT_MIN, l = Math.min(
                mindivcount, terms.length); divcount >= l; divcount--) {
            rc.append(proximity(terms, divcount)).append(" ");
        }

        return rc.toString();

    }

    /**
     * Pieces are split on '*' with empty pieces kept. min is the smallest piece term count, capped
     * at DIVCOUNT. "abcde*xy" gives min 2 and then "ab bc cd de  xy  ". An empty piece, as in
     * "a**b", makes min 0.
     */
    public static String proximity_forSearch(String line) {
        String[] rows = StringUtils.splitWorker(line, '*');
        StringBuffer rc = new StringBuffer();

        int min = DIVCOUNT;
        for (String s : rows) {
            min = Math.min(StringUtils.analysisSplit(s).length, min);
        }
        for (String s : rows) {
            rc.append(StringUtils.proximity(StringUtils.analysisSplit(s), min))
                    .append(" ");
        }

        return rc.toString();

    }

}
