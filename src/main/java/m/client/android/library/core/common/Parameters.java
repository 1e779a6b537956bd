/*
 * Holds named values in put order and converts them to and from "key=value&key=value" text, with
 * each key and value URL-encoded as UTF-8. Values read from text are always Strings; values put in
 * code keep their type until getParamString writes them out with String.valueOf.
 */
package m.client.android.library.core.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named values handed from screen to screen (the "PARAMS" extra) and back (the back parameter).
 * Their text form is "key=value&key=value" with URL-encoded keys and values.
 */
public class Parameters implements Serializable {
    private static final String CHARSET = "UTF-8";

    private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

    public Parameters() {
    }

    /**
     * Reads the text getParamString writes. Null or empty text gives no values.
     */
    public Parameters(String paramString) {
        if (TextUtils.isEmpty(paramString)) {
            return;
        }
        try {
            // Only the first '=' splits a pair, so "a=b=c" gives a the value "b=c"; a pair with no
            // '=' gets an empty value, and empty pairs such as those from "&&" are skipped.
            for (String pair : paramString.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // A repeated key keeps its first position but takes the last value.
                params.put(URLDecoder.decode(key, CHARSET), URLDecoder.decode(value, CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    public Set<String> keySet() {
        return params.keySet();
    }

    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=');
                // A null value is written as "key=" and reads back as an empty string, not as
                // null.
                if (entry.getValue() != null) {
                    // Spaces become '+' and reserved signs are escaped, so "x&y" becomes "x%26y"
                    // and a value cannot split a pair.
                    sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
