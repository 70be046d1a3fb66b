package waba.util;

import waba.sys.Vm;

/**
 * A Queue is a list with special behavior as described below.
 * By default this Queue is a simple "First In-First Out" (FIFO) queue.
 * It is very similar to a Vector, except that when the maximum number
 * of objects has been reached in the Queue, the objects are either discarded
 * from the front or the end of the Queue, or the new object is denied or
 * accepted, depending on the set modes.
 */
public class Queue<T> {	
	/**
	 * Used to access the oldest buffered Object first when removing elements.
	 */
	public static final int QUEUE_FIFO = 1;
	/**
	 * Used to access the newest buffered Object first when removing elements.
	 */
	public static final int QUEUE_LIFO = 2;
	/**
	 * Used to drop the oldest buffered Object first when inserting new elements into an already full queue.
	 */
	public static final int QUEUE_DISCARD_OLDEST = 1;
	/**
	 * Used to drop the newest buffered Object first when inserting new elements into an already full queue.
	 */
	public static final int QUEUE_DISCARD_LAST = 2;
	/**
	 * Used to not change the queue when inserting new elements into an already full queue.
	 */
	public static final int QUEUE_DENY_NEW = 2;
	/**
	 * Used to resize the queue when inserting new elements into an already full queue.
	 */
	public static final int QUEUE_ALLOW_NEW = 3;

	/**
	 * Slots 0..count-1 hold the items, oldest at 0. The array may be longer than maxLength after
	 * growth or a setMaxLength call.
	 */
	private T[] items;
	private int count;
	/**
	 * This is the limit offer() enforces. It is separate from items.length.
	 */
	private int maxLength;
	private int retrieveMode = QUEUE_FIFO;
	private int overflowMode = QUEUE_DISCARD_LAST;
	
	/**
	 * Constructs an empty Queue with a max length of 8 items and default options
	 * (retrieve mode = QUEUE_FIFO and overflow mode = QUEUE_DISCARD_LAST).
	 */
	public Queue()
	{
		this(8);
	}
	@SuppressWarnings("unchecked")
	/**
	 * Constructs an empty Queue to hold the given number of items and default options
	 * (retrieve mode = QUEUE_FIFO and overflow mode = QUEUE_DISCARD_LAST).
	 * @param maxLength specifies the initial max capacity of the Queue
	 */
	public Queue(int maxLength)
	{
		this.maxLength = maxLength;
		// A negative maxLength makes this throw NegativeArraySizeException.
		items = (T[])(new Object[maxLength]);
	}

	/**
	 * Returns the mode in which items will be removed from the Queue.
	 * @return actual retrieve order mode
	 */
	public int getRetrieveMode() {
		return retrieveMode;
	}
	
	/**
	 * Sets the mode in which items will be removed from the Queue.  QUEUE_FIFO is the default.
	 * @param newRetrieveOrder either QUEUE_FIFO or QUEUE_LIFO
	 */
	public void setRetrieveMode(int newRetrieveOrder)
	{
		this.retrieveMode = newRetrieveOrder;
	}
	
	/**
	 * Returns the mode in which items will be removed from the Queue if it is full.
	 * @return actual overflow mode
	 */
	public int getOverflowMode() {
		return overflowMode;
	}
	
	/**
	 * Sets the mode used when inserting into a full Queue.  QUEUE_DISCARD_LAST is the default.
	 * @param newOverflowMode QUEUE_DISCARD_OLDEST, QUEUE_DISCARD_LAST, QUEUE_DENY_NEW or QUEUE_ALLOW_NEW
	 */
	public void setOverflowMode(int newOverflowMode)
	{
		this.overflowMode = newOverflowMode;
	}
	
	/**
	 * Gets the max number of items queue can accept in a full state.
	 * @return actual max length
	 */
	public int getMaxLength() {
		return maxLength;
	}
	
	/**
	 * Sets the max number of items queue can accept in a full state.  
	 * Items may be removed on the next insertion if the new number is smaller than the current size.
	 * @param newMaxLength new size of queue
	 */
	public void setMaxLength(int newMaxLength)
	{
		// Only records the limit. The array is not resized here.
		this.maxLength = newMaxLength;
	}

	/**
	 * Inserts the specified object into this queue based on current Queue settings.
	 * If the queue is full and the overflow mode is QUEUE_DISCARD_OLDEST, the oldest
	 * objects are removed from the front of the queue to make room for the new object.
	 * Otherwise, if the retrieve mode is QUEUE_LIFO, the last queued objects are
	 * discarded to make room for the new object. Otherwise the new object is only
	 * added if the overflow mode is QUEUE_ALLOW_NEW.
	 * Objects are added to a Queue starting with index 0.
	 * @param newObject Object to add to the Queue
	 * @return true if object was added, false if it was denied
	 */
	public boolean offer(T newObject)
	{				
		// The loops below trim until count < maxLength. With 8 items and maxLength lowered to 5,
		// one offer drops 4 items, then adds the new one.
		if (count >= maxLength)
		{
			if (overflowMode == QUEUE_DISCARD_OLDEST)
			{
				// The count > 0 guard ends the loop when maxLength is 0 or negative.
				while (count >= maxLength && count > 0)
					del(0);
			}
			else if (getRetrieveMode() == QUEUE_LIFO)
			{
				while (count >= maxLength && count > 0)
					del(count - 1);
			}
			else
			{
				if (getOverflowMode() != QUEUE_ALLOW_NEW)
					return false;
			}
		}
		// Doubling (8 to 16) happens only when the array itself is full, for example under
		// QUEUE_ALLOW_NEW or after the limit was raised.
		if (count == items.length)
        {
			@SuppressWarnings("unchecked")
			T[] temp = (T[])(new Object[items.length == 0 ? 1 : 2*items.length]);
			Vm.copyArray(items, 0, temp, 0, count);
			items = temp;
        }
		// New items always go at the end. The retrieve mode only decides which end is read.
		items[count++] = newObject;
		return true;
	}
	/**
	 * Removes the item at the specified index.
	 * @param index int zero-based index of item to be removed
	 */
	public void del(int index)
	{
		if (index >= count || index < 0)
			throw new IndexOutOfBoundsException();
		// Removing from the front shifts every later item down, so FIFO polling costs time
		// proportional to count.
		if (index != (count - 1))
		{
			Vm.copyArray(items, index + 1, items, index, count - index - 1);
		}
		// Clears the vacated slot so the array keeps no stale reference.
		items[count - 1] = null;
		count--;
	}
	/**
	 * Removes all the items in the queue
	 */
	public void clear()
	{
		for (int i = 0; i < count; i++)
		{
			items[i] = null;
		}
		count = 0;
	}
	/**
	 * Returns the object found at the given index in the Queue.
	 * @param index int index of object to return
	 * @return Object from Queue at given index
	 * @exception IndexOutOfBoundsException throws when not a 0-based index
	 */
	public T get(int index)
	{
		if (index >= count || index < 0)
			throw new IndexOutOfBoundsException();
		return items[index];
	}
	/**
	 * Stores the object in the Queue at the specified index, incrementing the count when storing at getCount().
	 * @param index int index to store Object (valid index is 0 - getCount())
	 * @param o object to store in the Queue
	 * @exception IndexOutOfBoundsException throws when not a 0-based index for the data or getCount for the insertion point
	 */
	public void set(int index, T o)
	{
		// index == count is accepted as the insertion point one past the last item.
		if (index > count || index < 0)
			throw new IndexOutOfBoundsException();
		items[index] = o;
		if (index == count)
			count++;
	}
	/**
	 * Gets the index at which the object is found in the Queue.
	 * @param o object to find in the Queue
	 * @return int from 0 to (getCount()-1), or -1 if the Object is not found in the Queue
	 */
	public int find(T o)
	{
		// Compares by reference (==), not equals().
		for (int i = 0; i < count; i++)
			if (items[i] == o)
				return i;
		return -1;
	}
	
	/**
	 * Gets the number of Objects in the Queue.
	 */
	public int getCount()
	{
		return count;
	}
	/**
	 * Returns an Object array with the content of this Queue. Note that
	 * the method does a shallow copy of the object references.
	 * @return Object array with content of this Queue
	 */
	@SuppressWarnings("unchecked")
	public T[] toArray()
	{
		// The result is an Object[] at runtime. Assigning it to a concrete array type outside
		// generic code throws ClassCastException.
		Object[] ret = new Object[count];
		Vm.copyArray(items, 0, ret, 0, count);
		return (T[])ret;
	}
	
	/**
	 * Retrieves, but does not remove, the head of this queue. If the queue is empty, throws an exception
	 * @return Object at top of Queue based on set retrieval order
	 */
	public T element() throws NoSuchElementException
	{
		T ret = peek();
		// A stored null looks the same as an empty queue here, so a queued null also throws.
		if (ret == null)
			throw new NoSuchElementException();
		return ret;
	}
	/**
	 * Retrieves, but does not remove, the head of this queue.
	 * @return Object at top of Queue based on set retrieval order
	 */
	public T peek()
	{
		// Empty queue gives null rather than an exception.
		if (count == 0)
            return null;
		int i = 0;       
        if (retrieveMode == QUEUE_FIFO)
             i = 0;   // point at first position
		else
			 i = count - 1;  // point at last position
        return items[i];
	}
	
	/**
	 * Retrieves and removes the head of this queue. If the queue is empty, returns null.
	 * @return Object at top of Queue based on set retrieval order
	 */
	public T poll()
	{
		if (count == 0)
            return null;
		T o;
		int i;        
        if (retrieveMode == QUEUE_FIFO)
        {
             o = get(0);        // get first object
             del (0);         // remove first object
        }
        else
        {
             // LIFO takes from the end, so nothing needs shifting.
             i = count - 1;              // point at last position
             o = items[i];    // get last object
             count--;           // decrease count to eliminate last object
        }
        return o;
	}
	/**
	 * Retrieves and removes the head of this queue. If the queue is empty, throws an exception
	 * @return Object at top of Queue based on set retrieval order
	 */
	public T remove() throws NoSuchElementException
	{
		// A polled null is treated as empty, so a queued null throws here.
		T ret = poll();
		if (ret == null)
			throw new NoSuchElementException();
		return ret;
	}

}
