/*
 * Immutable key and value pair, both set once by the constructor.
 */
package jes.tools;

/**
 * 键值对
 */
public class Entry<K, V> {

	private final K key;

	private final V value;

	public Entry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}
}
