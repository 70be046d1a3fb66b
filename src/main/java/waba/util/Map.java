package waba.util;

/**
 * A map of the waba library whose entries can be read all at once through getAll.
 */
public interface Map<K,V>
{
   /**
    * A key and its value.
    */
   class Entry<K,V>
   {
      public K key;
      public V value;

      public Entry(K key, V value)
      {
         this.key = key;
         this.value = value;
      }
   }

   void clear();

   boolean containsKey(K key);

   boolean containsValue(V value);

   V get(K key);

   boolean isEmpty();

   V put(K key, V value);

   void putAll(Map<K,V> map);

   V remove(K key);

   int size();

   Vector<Entry<K,V>> getAll();
}
