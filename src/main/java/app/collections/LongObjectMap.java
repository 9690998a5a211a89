package app.collections;

/**
 * Keys are kept sorted ascending in keys[0..count) so lookups can binary-search; a slot holding
 * TOMBSTONE counts as absent.
 */
public class LongObjectMap implements Cloneable {
	/**
	 * Compared by identity, so no caller value, not even null, can be taken for the marker.
	 */
	private static final Object TOMBSTONE = new Object();

	private long[] keys;
	private Object[] values;
	private int count;
	private boolean garbage = false;

	/**
	 * Creates a new map containing no mappings that will not
	 * require any additional memory allocation to store the specified
	 * number of mappings.  If you supply an initial capacity of 0, the
	 * map will be initialized with a light-weight representation
	 * not requiring any additional array allocations.
	 */
	public LongObjectMap(int initialCapacity) {
		// The shared empty arrays are never written: the first put finds count >= length and grows
		// into new arrays.
		if (initialCapacity == 0) {
			keys = PrimitiveArrayUtils.EMPTY_LONGS;
			values = PrimitiveArrayUtils.EMPTY_OBJECTS;
		} else {
			int capacity = PrimitiveArrayUtils.idealLongArraySize(initialCapacity);
			keys = new long[capacity];
			values = new Object[capacity];
		}
	}

	/**
	 * Creates a new map containing no mappings.
	 */
	public LongObjectMap() {
		// A capacity of 10 rounds up to 14 slots.
		this(10);
	}

	/**
	 * Moves live entries to the front in their original order, so keys stay sorted; vacated value
	 * slots are nulled to drop references.
	 */
	private void gc() {
		int n = count;
		int o = 0;
		long[] keys = this.keys;
		Object[] values = this.values;

		for (int i=0; i<n; i++) {
			Object val = values[i];

			if (val != TOMBSTONE) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = val;
					values[i] = null;
				}

				o++;
			}
		}

		garbage = false;
		count = o;
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This implementation composes a String by iterating over its mappings. If
	 * this map contains itself as a value, the string "(this Map)"
	 * will appear in its place.
	 */
	@Override
	public String toString() {
		// size() compacts first, so count and the indexed reads below see only live entries.
		if (size() <= 0) {
			return "{}";
		}

		// Presizes for about 28 characters per entry.
		StringBuilder b = new StringBuilder(count * 28);
		b.append('{');

		for (int i = 0; i < count; i++) {
			if (i > 0) {
				b.append(", ");
			}

			long key = keyAt(i);
			b.append(key);
			b.append('=');
			Object value = valueAt(i);

			// Printing the map inside itself would recurse without end.
			if (value != this) {
				b.append(value);
			} else {
				b.append("(this Map)");
			}
		}

		b.append('}');
		return b.toString();
	}


	/**
	 * Returns a shallow copy of the underlying storage for this map.
	 */
	@Override
	public LongObjectMap clone() {
		try {
			LongObjectMap clone = (LongObjectMap) super.clone();
			// The arrays are copied so puts on either map leave the other alone; the value objects
			// themselves are shared.
			clone.keys = keys.clone();
			clone.values = values.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
	public Object get(long key) {
		return getOrDefault(key, null);
	}

	/**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
	public Object getOrDefault(long key, Object valueIfKeyNotFound) {
		int i = PrimitiveArrayUtils.binarySearchLong(keys, count, key);

		if (i < 0 || values[i] == TOMBSTONE) {
			return valueIfKeyNotFound;
		} else {
			return values[i];
		}
	}

	/**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * map stores.
     */
	public long keyAt(int index) {
		// Compacting first makes index refer to live entries only.
		if (garbage) {
			gc();
		}

		return keys[index];
	}

	/**
     * Adds a mapping from the specified key to the specified Object,
     * replacing the previous mapping if there was one.
     */
	public void put(long key, Object value) {
		int i = PrimitiveArrayUtils.binarySearchLong(keys, count, key);

		if (i >= 0) {
			values[i] = value;
		} else {
			i = ~i;

			// The key falls between keys[i-1] and keys[i], so overwriting a dead slot here keeps
			// the order without shifting.
			if (i < count && values[i] == TOMBSTONE) {
				keys[i] = key;
				values[i] = value;
				return;
			}

			// Compacting only when full can free room and avoid growing; the old insertion point
			// is stale afterwards.
			if (garbage && count >= keys.length) {
				gc();

				// Search again because indices may have changed.
				i = ~PrimitiveArrayUtils.binarySearchLong(keys, count, key);
			}

			if (count >= keys.length) {
				// For example, count 14 asks for 15 longs, 120 bytes, rounded to 244, so 30 slots.
				int n = PrimitiveArrayUtils.idealLongArraySize(count + 1);

				long[] nkeys = new long[n];
				Object[] nvalues = new Object[n];

				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);

				keys = nkeys;
				values = nvalues;
			}

			// Shifts the tail one place right to open slot i.
			if (count - i != 0) {
				System.arraycopy(keys, i, keys, i + 1, count - i);
				System.arraycopy(values, i, values, i + 1, count - i);
			}

			keys[i] = key;
			values[i] = value;
			count++;
		}
	}

	/**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
	public int size() {
		if (garbage) {
			gc();
		}

		return count;
	}

	/**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * map stores.
     */
	public Object valueAt(int index) {
		if (garbage) {
			gc();
		}

		return values[index];
	}
}
