/*
 * Builds an insertion-ordered map from alternating key and value arguments, failing on an odd
 * count; a repeated key keeps its last value, and types are cast unchecked.
 */
package jes.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 工具
 */
public class MapUtil {

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapAnything(Object... keyValuePairs) {
		if (keyValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException("键值参数个数必须为偶数：" + keyValuePairs.length);
		}
		Map<K, V> map = new LinkedHashMap<K, V>();
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			map.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
		}
		return map;
	}
}
