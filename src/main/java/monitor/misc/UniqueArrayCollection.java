package monitor.misc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one instance of each distinct array content, so that equal arrays can be shared.
 *
 * @param <T> the element type of the arrays
 */
public class UniqueArrayCollection<T> {

	private final Map<List<T>, T[]> arrays = new HashMap<List<T>, T[]>();

	/**
	 * Returns the array with the same elements (in the same order) as the given one, kept from an
	 * earlier call; if there is none yet, the given array is kept and returned.
	 * @param array The array to look up.
	 * @return The shared array equal to <code>array</code>.
	 */
	public T[] getArray(T[] array) {
		T[] kept = arrays.putIfAbsent(Arrays.asList(array), array);
		return (kept != null) ? kept : array;
	}
}
