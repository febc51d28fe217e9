package cn.net.zalsaza.ydb.json;

import java.util.Iterator;

import org.json.Cookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CookieList {

    /**
     * Convert a cookie list into a JSONObject. A cookie list is a sequence
     * of name/value pairs. The names are separated from the values by '='.
     * The pairs are separated by ';'. The names and the values
     * will be unescaped, possibly converting '+' and '%'<i>nn</i> sequences.
     * @param string A cookie list string
     * @return A JSONObject
     */
    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject jo = new JSONObject();
        JSONTokener x = new JSONTokener(string);
        while (x.more()) {
            String name = Cookie.unescape(x.nextTo('='));
            // Throws if the name is not followed by '='.
            x.next('=');
            jo.put(name, Cookie.unescape(x.nextTo(';')));
            // Skips the ';' separator; a last pair without a trailing ';' is still read.
            x.next();
        }
        return jo;
    }


    /**
     * Convert a JSONObject into a cookie list. A cookie list is a sequence
     * of name/value pairs. The names are separated from the values by '='.
     * The pairs are separated by ';'. The characters '%', '+', '=', and ';'
     * in the names and values are replaced by "%hh".
     * @param jo A JSONObject
     * @return A cookie list string
     */
    public static String toString(JSONObject jo) {
        // Puts ';' only between pairs. Keys with null values are left out, so an empty or all-null
        // object gives "".
        boolean b = false;
        Iterator keys = jo.keys();
        String string;
        StringBuffer sb = new StringBuffer();
        while (keys.hasNext()) {
            string = keys.next().toString();
            if (!jo.isNull(string)) {
                if (b) {
                    sb.append(';');
                }
                sb.append(Cookie.escape(string));
                sb.append("=");
                sb.append(Cookie.escape(jo.getString(string)));
                b = true;
            }
        }
        return sb.toString();
    }
}
