package org.cymelix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map holding several values per key; values() lists them in key order when sorted.
 */
public class MultiMap<K, V> {
    private final Map<K, List<V>> map;

    public MultiMap(boolean sorted) {
        map = sorted ? new TreeMap<K, List<V>>() : new HashMap<K, List<V>>();
    }

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
    }

    public List<V> values() {
        List<V> all = new ArrayList<V>();
        for (List<V> list : map.values()) {
            all.addAll(list);
        }
        return all;
    }
}
