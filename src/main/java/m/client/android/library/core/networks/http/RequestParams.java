package m.client.android.library.core.networks.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request values (headers or form fields) in the order they were put. The character set given is
 * the one of the request that sends them, which encodes them itself.
 */
public class RequestParams {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public RequestParams(String encType) {
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Enumeration<String> getKeys() {
        return Collections.enumeration(values.keySet());
    }
}
