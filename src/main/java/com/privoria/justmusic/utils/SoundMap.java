package com.privoria.justmusic.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that keeps its keys in the order they were first put, so entries can also be read by
 * index (one list row per key).
 */
public class SoundMap<K, V> {

    private final List<K> keys = new ArrayList<>();
    private final Map<K, V> values = new HashMap<>();

    /**
     * A new key goes to the end; an existing key keeps its place and gets the new value.
     */
    public void put(K key, V value) {
        if (!values.containsKey(key)) {
            keys.add(key);
        }
        values.put(key, value);
    }

    public V get(K key) {
        return values.get(key);
    }

    public int size() {
        return keys.size();
    }

    public K getKey(int position) {
        return keys.get(position);
    }

    public V getValue(int position) {
        return values.get(keys.get(position));
    }
}
