/*
 * Returns a new modifiable ArrayList of the given items, empty for a null array.
 */
package jes.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List 工具
 */
public class ListUtil {

	@SafeVarargs
	public static <T> List<T> makeList(T... items) {
		return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
	}
}
