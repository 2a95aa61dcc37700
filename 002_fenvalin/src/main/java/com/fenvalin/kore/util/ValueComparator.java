/*
 * Orders keys by their mapped values, largest first, using a copy of the map taken at
 * construction; distinct keys never compare as equal, so a sorted set keeps each one.
 */
package com.fenvalin.kore.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
	private final Map<K, V> reference;

	public ValueComparator(Map<K, V> map) {
		reference = new HashMap<>(map);
	}

	@Override
	public int compare(K k1, K k2) {
		if (k1 == null || k2 == null) {
			return 1;
		}

		if (k1 == k2 || k1.equals(k2)) {
			return 0;
		}

		final V secondValue = reference.get(k2);
		final V firstValue = reference.get(k1);

		// Operands are reversed for descending order: if k1 maps to 5 and k2 to 3, the result is
		// negative, so k1 sorts first.
		final int i = secondValue.compareTo(firstValue);
		if (i == 0) {
			final int h = Integer.compare(k1.hashCode(), k2.hashCode());
			return h != 0 ? h : 1;
		}

		return i;
	}
}
