package cn.net.zalsaza.ydb.json;

import org.json.JSONException;
import org.json.JSONTokener;

public class HTTPTokener extends JSONTokener {

    /**
     * Constructor.
     * @param string A source string.
     */
    public HTTPTokener(String string) {
        super(string);
    }


    /**
     * Gets the next token in the HTTP request.
     * @return The next token.
     * @throws JSONException If the HTTP is mal formed.
     */
    public String nextToken() throws JSONException {
        StringBuffer sb = new StringBuffer();
        char         c;
        char         q;
        do {
            c = next();
        } while (Character.isWhitespace(c));
        // A quoted token has no escapes. Any control character, end of input included, before the
        // closing quote is an error.
        if (c == '"' || c == '\'') {
            q = c;
            for (;;) {
                c = next();
                if (c < ' ') {
                    throw syntaxError("Unterminated string.");
                }
                if (c == q) {
                    return sb.toString();
                }
                sb.append(c);
            }
        } else {
            // An unquoted token ends at whitespace or end of input; the ending whitespace is
            // consumed, and empty input gives "".
            for (;;) {
                if (c == 0 || Character.isWhitespace(c)) {
                    return sb.toString();
                }
                sb.append(c);
                c = next();
            }
        }
    }
}
