package com.ralvivik.util.lang;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map over the map that it is given: reads and writes go through to that map, so its order and
 * its modifiability are kept.
 */
public class TypedMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, V> map;

	public TypedMap(Map<K, V> map) {
		this.map = map;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}
}
