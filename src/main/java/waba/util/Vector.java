package waba.util;

import waba.sys.Vm;

/**
 * Vector class implementation. <p>
 * This class starts with space for 8 items. Whenever the vector runs out of space, it
 * doubles its capacity.
 */

public class Vector<T>
{
	int count;
	T[] items;
	
   /**
    * Creates an empty vector.
    */

   public Vector()
   {
		// Eight slots to start; see insert for growth.
		this(8);
   }

   /**
    * Creates an empty vector with the initial number of nodes.
    */
   public Vector(int nodes)
   {
      items = (T[])new Object[nodes];
   }

	/**
	 * Add an Object reference into the vector.
	 * @param v the object reference to add.
	 */

	public void add(T v)
	{
		if (count < items.length)
		{
			items[count++] = v;
			return;
		}
		// The array is full, so insert grows it before appending.
		insert(count, v);
	}

	public void insert(int idx, T v)
   {
      int i;

      // Capacity doubles each time it fills, for example 8, then 16, then 32.
      if (count == items.length)
      {
         Object newItems[] = new Object[Math.max(items.length*2, 1)];
         for (i = 0; i < count; i++)
            newItems[i] = items[i];
         items = (T[])newItems;
      }

      if (idx != count)
      {
         // The shift runs from the end backwards so each item is copied before its slot is
         // overwritten.
         for (i = count-1; i>=idx; i--)
            items[i+1] = items[i];
      }

      items[idx] = v;
      count++;
   }
	
	/** @deprecated */
	public void del(int idx)
	{
		remove(idx);
	}

	public void remove(int idx)
	{
		int i;

      if (idx != count-1)
      {
         for (i=idx+1; i<count; i++)
            items[i-1] = items[i];
      }

      // Nulling the freed slot drops the reference so the object can be collected.
      items[count-1] = null;
      count--;
	}
	
	public boolean remove(T v)
	{
		int i = find(v);
		if (i >= 0)
		{
			remove(i);
			return true;
		}
		return false;
	}

	/**
	 * delete all items from the vector.
	 */


	public void clear()
	{
		int i;

		for (i = 0; i < count; i++)
			items[i] = null;

		count = 0;
	}

	public T get(int idx)
	{
		if (idx<0 || idx >= count)
			throw new IndexOutOfBoundsException();

		return items[idx];
	}

	public void set(int index, T obj)
	{
		if (index >= count)
			throw new IndexOutOfBoundsException();

		items[index] = obj;
	}

	public int find(T v)
	{
		int i;

		// Compares references with ==, not equals; remove(T) relies on this.
		for (i = 0; i < count; i++)
			if (items[i] == v)
				return i;
		return -1;
	}

	/** @deprecated */
	public int getCount()
	{
		return count;
	}
	
	public int size()
	{
		return count;
	}

	public T[] toArray(int from, int length)
	{
		// The returned array always has count slots, and only the first length of them are filled.
		Object[] its = new Object[count];
		Vm.copyArray(items, from, its, 0, length);
		return (T[])its;
	}
	
	public T[] toArray()
	{
		Object[] its = new Object[count];
		Vm.copyArray(items, 0, its, 0, count);
		return (T[])its;
	}

	public Vector<T> getPartialVector(int firstIndex, int lastIndexPlusOne)
	{
		// Returns null rather than throwing for an empty or out-of-range span. For example, (2,5)
		// on five items gives items 2, 3 and 4.
		if ((firstIndex < 0) || (firstIndex >= lastIndexPlusOne) || (firstIndex > count) ||
		    (lastIndexPlusOne > count) || (lastIndexPlusOne < 0))
		{
			return null;
		}
		Vector<T> partialVector = new Vector<T>();
		for (; firstIndex < lastIndexPlusOne; firstIndex++)
		{
			partialVector.add(get(firstIndex));
		}
		return partialVector;
	}
}
