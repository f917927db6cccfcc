package kd.bos.ksql;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties handed between the statement, the translator and the formatter for one statement.
 * Both getters read the same map.
 */
public class FormaterContext {

    private final Map<String, Object> properties = new HashMap<>();

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Object getContextProperty(String key) {
        return properties.get(key);
    }
}
