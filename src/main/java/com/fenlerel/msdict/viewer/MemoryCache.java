/*
 * A size-bounded cache of CacheEntry objects keyed by string, with a Vector ordering keys from
 * least to most recently put or updated. put and update first release data from the oldest entries
 * until the new size fits under the byte limit, then adjust the running total. Entries stay in the
 * table after their data is released, and all changes lock on the entries table.
 */
package com.fenlerel.msdict.viewer;

import java.util.Hashtable;
import java.util.Vector;

public class MemoryCache
{
	/**
	 * 2 * 1024 * 1024 = 2097152 bytes by default.
	 */
	private int maxSize = 2 * 1024 * 1024;
	private int currentSize = 0;
	private Vector keyOrder = new Vector();
	private Hashtable entries = new Hashtable();
	
	
	public MemoryCache()
	{
	}
	
	public MemoryCache(int maxSize)
	{
		this.maxSize = maxSize;
	}
	
	public CacheEntry get(String key)
	{
		return (CacheEntry)entries.get(key);
	}
	
	/**
	 * Walks keys oldest first, subtracting each entry's size and calling releaseData, until the
	 * total plus sizeNeeded fits. Example: with a limit of 100, a total of 90 and 30 needed, it
	 * releases entries until the total is at most 70. Callers hold the entries lock.
	 */
	void evictUntilFits(int sizeNeeded)
	{
		for (int i = 0; i < keyOrder.size() && currentSize + sizeNeeded > maxSize; i++)
        {
        	String curKey = (String)keyOrder.elementAt(i);
        	CacheEntry curEntry = (CacheEntry)entries.get(curKey);
        	if (curEntry == null)
        		continue;
        	if (curEntry.getDataSize() > 0)
        	{
        		currentSize -= curEntry.getDataSize();
        		curEntry.releaseData();
        	}
        }
	}
	
	public void put(String key, CacheEntry value)
	{
		synchronized (entries)
		{
			// A null value is stored without evicting or counting any size.
			if (value != null)
			{
				// Evict entries
				evictUntilFits(value.getDataSize());
				
				currentSize += value.getDataSize();
			}
			for (int i = 0; i < keyOrder.size(); i++)
			{
				if (((String)keyOrder.elementAt(i)).compareTo(key) == 0)
					keyOrder.removeElementAt(i);
			}
			keyOrder.addElement(key);
			
			entries.put(key, value);
		}		
	}
	
	public void update(String key, Object value, int width, int height, int dataSize)
	{
		synchronized (entries)
		{
			CacheEntry entry = (CacheEntry)entries.get(key);
			if (entry == null)
				return;
			
			// Evict entries to fit new data
			evictUntilFits(dataSize);
			
			// The entry's old size leaves the total before the new size is added, so the total
			// reflects only current data.
			currentSize -= entry.getDataSize();
			entry.setData(value);
			entry.setWidth(width);
			entry.setHeight(height);
			entry.setDataSize(dataSize);
			entry.setValid(true);
			currentSize += entry.getDataSize();
			
			for (int i = 0; i < keyOrder.size(); i++)
			{
				if (((String)keyOrder.elementAt(i)).compareTo(key) == 0)
					keyOrder.removeElementAt(i);
			}
			keyOrder.addElement(key);
		}
	}
	
	public boolean isFull()
	{
		return (currentSize >= maxSize);
	}
	
	public boolean containsKey(Object key)
	{
		synchronized (entries)
		{
			return entries.containsKey(key);
		}
	}
}
