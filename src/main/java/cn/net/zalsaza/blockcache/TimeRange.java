/*
 * Turns a pair of day bounds into one list of daily partition names, headed by the ydb.partions
 * key. Both setters must run before fillPartitions.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class TimeRange {

    long start = 0;
    long end = 0;
    static long ONE_DAY_MILLIS = 3600 * 24 * 1000;

    public void setStart(String s, boolean included) throws ParseException {
        Date d = DateFormatUtils.DateFormat.get_yyyyMMdd().parse(s.replaceAll("-", ""));
        // An excluded start moves one day later, and setEnd moves an excluded end one day earlier.
        start = d.getTime() + (included ? 0L : ONE_DAY_MILLIS);
    }

    public void setEnd(String s, boolean included) throws ParseException {
        Date d = DateFormatUtils.DateFormat.get_yyyyMMdd().parse(s.replaceAll("-", ""));
        end = d.getTime() - (included ? 0L : ONE_DAY_MILLIS);
    }

    public void fillPartitions(JSONArray folders) {
        if (start > 0 && end > 0) {
            ArrayList<String> folder = new ArrayList<String>();
            folder.add("ydb.partions");
            // Steps one day at a time up to and including end: an included start on day D and an
            // included end on day D+2 emit D, D+1 and D+2.
            for (long i = start; i < end + ONE_DAY_MILLIS; i += ONE_DAY_MILLIS) {
                folder.add(DateFormatUtils.DateFormat.get_yyyyMMdd().format(new Date(i)));
            }
            folders.put(folder);
            // Clears both bounds, so a second call adds nothing until both are set again.
            start = 0;
            end = 0;
        }
    }

}
