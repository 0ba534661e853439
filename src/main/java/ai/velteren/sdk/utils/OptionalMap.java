/*
 * Wraps an untyped options map and reads values with a fallback. A null map becomes an empty one,
 * so every getter can run. Each typed getter casts the stored object to the exact type, and a
 * wrong type or a lookup exception returns the default instead of throwing. Only getString also
 * treats a key mapped to null as missing.
 */
package ai.velteren.sdk.utils;

import java.util.HashMap;
import java.util.Map;

public class OptionalMap {
    private final Map<String, Object> values;

    public OptionalMap(Map<String, Object> values) {
        this.values = values != null ? values : new HashMap<>();
    }

    public Object get(String key, Object defaultValue) {
        try {
            // A key mapped to null returns null, not the default, because getOrDefault falls back
            // only for absent keys.
            return values.getOrDefault(key, defaultValue);
        } catch (ClassCastException | NullPointerException ignored) {
            return defaultValue;
        }
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        try {
            // The cast is inside the try, so a stored non-Boolean yields the default, while a
            // stored null comes back as null.
            return (Boolean) values.getOrDefault(key, defaultValue);
        } catch (NullPointerException | ClassCastException ignored) {
            return defaultValue;
        }
    }

    public Double getDouble(String key, Double defaultValue) {
        try {
            if (values.containsKey(key)) {
                // No numeric conversion happens: a stored Integer 5 makes this cast fail and the
                // default is returned; a key present with null returns null.
                return (Double) values.get(key);
            } else {
                return defaultValue;
            }
        } catch (ClassCastException | NullPointerException ignored) {
            return defaultValue;
        }
    }

    public Float getFloat(String key, Float defaultValue) {
        try {
            if (values.containsKey(key)) {
                // Only an exact Float passes; a stored Double is not narrowed, and the default is
                // returned.
                return (Float) values.get(key);
            } else {
                return defaultValue;
            }
        } catch (ClassCastException | NullPointerException ignored) {
            return defaultValue;
        }
    }

    public Integer getInt(String key, Integer defaultValue) {
        try {
            if (values.containsKey(key)) {
                // A stored Long or Double is not converted to Integer; the cast fails and the
                // default is returned.
                return (Integer) values.get(key);
            } else {
                return defaultValue;
            }
        } catch (ClassCastException | NullPointerException ignored) {
            return defaultValue;
        }
    }

    public Long getLong(String key, Long defaultValue) {
        try {
            if (values.containsKey(key)) {
                // A stored Integer is not widened to Long; the cast fails and the default is
                // returned.
                return (Long) values.get(key);
            } else {
                return defaultValue;
            }
        } catch (ClassCastException | NullPointerException ignored) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            // Unlike the numeric getters, a key mapped to null falls back to the default here.
            if (values.containsKey(key) && values.get(key) != null) {
                return (String) values.get(key);
            } else {
                return defaultValue;
            }
        } catch (ClassCastException | NullPointerException ignored) {
            return defaultValue;
        }
    }
}
