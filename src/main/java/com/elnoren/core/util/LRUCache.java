/*
 * Access order (the true argument) makes get refresh an entry; after each insert,
 * removeEldestEntry evicts the least recently used one once size exceeds cacheSize.
 */
package com.elnoren.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最近最少使用的缓存，超过容量时移除最久未用的项
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int mCacheSize;

	public LRUCache(int cacheSize) {
		super(16, 0.75f, true);
		mCacheSize = cacheSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > mCacheSize;
	}
}
