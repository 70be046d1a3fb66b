package waba.util;

/**
 * Queue subclass that synchronizes all its methods on itself, thus achieving thread safety.
 */
 
public class SynchronizedQueue<T> extends Queue<T>
{
	public SynchronizedQueue()
	{
		super();
	}
	
    public SynchronizedQueue(int initialCapacity)
    {
		super(initialCapacity);
    }	
    
	public boolean offer(T e)
	{
		// Locking on this lets a caller wrap several calls, such as getCount then get, in its own
		// synchronized(this) block so that no other thread changes the queue in between.
		synchronized(this)
		{
			return super.offer(e);
		}
	}
	
	public void del(int idx)
	{
		synchronized(this)
		{
			super.del(idx);
		}
	}
	
	public void clear()
	{
		synchronized(this)
		{
			super.clear();
		}
	}

	public T get(int idx)
	{
		synchronized(this)
		{
			return super.get(idx);
		}
	}

	public void set(int idx, T v)
	{
		synchronized(this)
		{
			super.set(idx, v);
		}
	}

	public int find(T v)
	{
		synchronized(this)
		{
			return super.find(v);
		}
	}
	
	public int getCount()
	{
		synchronized(this)
		{
			return super.getCount();
		}
	}

	public T[] toArray()
	{
		synchronized(this)
		{
			return super.toArray();
		}
	}
	
    /**
     * Retrieves, but does not remove, the head of the queue represented by this
     * queue.
     *
     * @return object at the head of the queue.
     * @exception NoSuchElementException if empty.
     */

	public T element() throws NoSuchElementException
	{
		// If the queue is empty, the exception leaves the synchronized block, which releases the
		// monitor.
		synchronized(this)
		{
			return super.element();
		}
	}

    /**
     * Retrieves, but does not remove, the head of the queue represented by this
     * queue.
     *
     * @return object at the head of the queue.
     */

	public T peek()
	{
		synchronized(this)
		{
			return super.peek();
		}
	}

    /**
     * Retrieves and removes the head of the queue represented by this queue.
     *
     * @return object at the head of the queue.
     */

	public T poll()
	{
		synchronized(this)
		{
			// The head is read and removed under one lock, so two threads polling at once never
			// get the same element.
			return super.poll();
		}
	}

    /**
     * Retrieves and removes the head of the queue represented by this queue.
     * This method differs from poll only in that it throws an exception if this queue
     * is empty.
     * @return The head of the queue represented by this queue.
     * @exception NoSuchElementException if empty.
     */

	public T remove() throws NoSuchElementException
	{
		synchronized(this)
		{
			return super.remove();
		}
	}

}
