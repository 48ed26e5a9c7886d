// Stand-in for the platform's distributed cache: sets and hashes held in this process's memory,
// a key given a timeout is gone once it has passed.
package kd.bos.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class DistributeSessionlessCache {
    private final Map<String, Object> entries = new HashMap<>();
    private final Map<String, Long> deadlines = new HashMap<>();

    private Object live(String key) {
        Long deadline = deadlines.get(key);
        if (deadline != null && deadline <= System.currentTimeMillis()) {
            remove(key);
        }
        return entries.get(key);
    }

    @SuppressWarnings("unchecked")
    private <T> T entry(String key, Supplier<T> create) {
        live(key);
        return (T) entries.computeIfAbsent(key, k -> create.get());
    }

    @SuppressWarnings("unchecked")
    private Set<String> set(String key) {
        Object value = live(key);
        return value instanceof Set ? (Set<String>) value : new LinkedHashSet<>();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> hash(String key) {
        Object value = live(key);
        return value instanceof Map ? (Map<String, String>) value : new HashMap<>();
    }

    public synchronized void addToSet(String key, String[] values) {
        this.<Set<String>>entry(key, LinkedHashSet::new).addAll(Arrays.asList(values));
    }

    public synchronized void addToSet(String key, String[] values, int timeoutSeconds) {
        addToSet(key, values);
        deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public synchronized void removeSetValues(String key, String[] values) {
        set(key).removeAll(Arrays.asList(values));
    }

    public synchronized String[] getSetValues(String key) {
        return set(key).toArray(new String[0]);
    }

    public synchronized void put(String key, String field, String value) {
        this.<Map<String, String>>entry(key, HashMap::new).put(field, value);
    }

    public synchronized Object get(String key, String field) {
        return hash(key).get(field);
    }

    public synchronized void remove(String key, String... fields) {
        hash(key).keySet().removeAll(Arrays.asList(fields));
    }

    public synchronized void remove(String key) {
        entries.remove(key);
        deadlines.remove(key);
    }
}
