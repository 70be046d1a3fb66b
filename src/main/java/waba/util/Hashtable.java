package waba.util;

/**
 * Keys are not hashed. Entries fill slots 0, 1, 2, ... in insertion order and lookups scan
 * linearly, so the capacity fixed at construction limits the number of keys.
 */
public class Hashtable {
	private transient int count;

	private Entry[] table;

	private static class Entry
	{
		String key;
		String value;
		Entry next;
	}

	/**
	 * Constructs a new, empty hashtable with the specified
	 * capacity.
	 *
	 * @param initialCapacity the capacity of the hashtable; 5 is used
	 *         if it is less than or equal to zero.
	 */
	public Hashtable(int initialCapacity) {
		// Zero or negative capacity falls back to 5 slots.
		initialCapacity = (initialCapacity > 0) ? initialCapacity : 5;
		table = new Entry[initialCapacity];
	}

	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	public void clear() {
		for (int i = table.length; --i >= 0; )
			table[i] = null;
		count = 0;
	}

	/**
	 * Returns the value to which the specified key is mapped in this map.
	 *
	 * @param key a key in the hashtable.
	 * @return the value to which the key is mapped in this hashtable;
	 *         <code>null</code> if the key is not mapped to any value in
	 *         this hashtable.
	 */
	public String get(String key) {
		for (int i = 0; i < table.length; i++) {
			Entry e = table[i];
			// entries are stored in consecutive slots, so the first empty slot ends the search
			if (e == null)
				break;
			// put never stores a null key, so get(null) finds nothing.
			if ((e.key.equals(key)))
				return e.value;
		}
		return null;
	}

	/**
	 * Returns a vector view of the keys
	 */
	public Vector<String> getKeys() {
		// Keys come out in slot order, which is insertion order.
		Vector<String> keys = new Vector<>(size());
		if (this.table != null) {
			for (int i = 0, len = this.table.length; i < len; i++) {
				Entry e;
				if ((e = this.table[i]) != null) {
					keys.add(e.key);
					while (e.next != null) {
						e = e.next;
						keys.add(e.key);
					}
				}
			}
		}
		return keys;
	}

	/**
	 * Maps the specified <code>key</code> to the specified
	 * <code>value</code> in this hashtable, unless the key is already
	 * present, in which case the existing mapping is kept.
	 * <p>
	 * The value can be retrieved by calling the <code>get</code> method
	 * with a key that is equal to the original key.
	 *
	 * @param key the hashtable key.
	 * @param value the value.
	 * @return the value already mapped to the key in this hashtable,
	 *         or <code>null</code> if the key was added or if the key or
	 *         value is <code>null</code>.
	 * @see Hashtable#get(String)
	 * @throws ArrayIndexOutOfBoundsException if the hashtable is full.
	 */
	public String put(String key, String value) {
		// null keys and values are ignored
		if ((key == null) || (value == null)) {
			return null;
		}
		int i;
		// The loop leaves i at the first empty slot, or at table.length when every slot is used.
		for (i = 0; i < table.length; i++) {
			Entry e = table[i];
			if (e == null)
				break;
			// Entry already exists
			if ((e.key.equals(key))) {
				return (e.value);
			}
		}
		// Adding a new entry
		Entry e = new Entry();

		e.key = key;
		e.value = value;
		e.next = table[i];
		// When i equals table.length this indexing throws ArrayIndexOutOfBoundsException, the
		// documented full-table error.
		table[i] = e;

		count++;
		return null;
	}

	/**
	 * Returns the number of keys in this hashtable.
	 *
	 * @return the number of keys in this hashtable.
	 */
	public int size() {
		return count;
	}

}
