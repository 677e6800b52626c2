/*
 * A HashMap whose putValue returns the map itself so puts can be chained.
 */
package jes.tools;

import java.util.HashMap;

/**
 * 可链式赋值的 HashMap
 */
public class EasyMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public EasyMap<K, V> putValue(K k, V v) {
		put(k, v);
		return this;
	}
}
