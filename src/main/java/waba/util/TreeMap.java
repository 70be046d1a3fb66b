/*
 * Maps keys to values using a Vector of entries kept in insertion order, not sorted by key. Every
 * lookup, insert and removal first finds the key by a linear scan with equals in getEntry.
 */
package waba.util;

public class TreeMap<K,V> implements Map<K,V>
{
	private Vector<Entry<K,V>> entries = new Vector<Entry<K,V>>();

	/**
    * Get the index of the entry with the specified <i>key</i>.
    *
    * @return index of the entry with the specified <i>key</i>
    */
   private int getEntry(K key)
   {
      int i;
      int n = entries.size();

      for (i = 0; i < n; i++)
         if (entries.get(i).key.equals(key))
            return i;

      return -1;
   }
   
	public void clear()
	{
		entries.clear();
	}
	
	public boolean containsKey(K key)
	{
		// A key stored with a null value is reported as absent, since get returns null in both
		// cases.
		return (get(key) != null);
	}
	
	public boolean containsValue(V key)
	{
		int i;
      int n = entries.size();

      for (i = 0; i < n; i++)
         if (entries.get(i).value == null ? key == null : entries.get(i).value.equals(key))
            return true;

      return false;
	}
	
	public V get(K key)
   {
      int i = getEntry(key);

      return (i < 0) ? null : entries.get(i).value;
   }
   
	public boolean isEmpty()
	{
		return (entries.size() == 0);
	}
	
	public V put(K key, V value)
	{
		int i;

      if ((i = getEntry(key)) < 0)
         entries.add(new Entry<K,V>(key, value));
      else
         entries.get(i).value = value;

      // Returns the value just stored, not the one it replaced.
      return value;
	}
	
	public void putAll(Map<K,V> map)
	{
		Vector<Entry<K,V>> es = map.getAll();
      int i;
      int n = es.size();

      for (i = 0; i < n; i++)
         put(es.get(i).key, es.get(i).value);
	}
	
	public V remove(K key)
	{
		int i;

      if ((i = getEntry(key)) < 0)
         return null;

      V v = entries.get(i).value;
      
      entries.remove(i);
      
      return v;
	}
	
	public int size()
	{
		return entries.size();
	}
	
	public Vector<Entry<K,V>> getAll()
	{
		// The internal vector itself is returned, so changes made through it alter this map.
		return entries;
	}
}
