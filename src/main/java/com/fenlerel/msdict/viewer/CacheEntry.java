package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.document.Image;

/**
 * A picture held by MemoryCache. The data is a Bitmap of the given width and height, and dataSize
 * is the bytes it counts against the cache. An entry made from a locator alone is a placeholder
 * until its bitmap arrives; until then it shows the missing image.
 */
public class CacheEntry implements Image
{
	private static CacheEntry missingImage;

	private Object data;
	private int width;
	private int height;
	private int dataSize;
	private boolean valid;
	private String locator;

	public CacheEntry(Bitmap bitmap, int width, int height, int dataSize, String locator)
	{
		this.data = bitmap;
		this.width = width;
		this.height = height;
		this.dataSize = dataSize;
		this.locator = locator;
		// An entry is valid only with a bitmap; with a null bitmap it shows the missing image.
		this.valid = bitmap != null;
	}

	public CacheEntry(String locator)
	{
		this.locator = locator;
	}

	public static CacheEntry getMissingImage()
	{
		return missingImage;
	}

	public static void setMissingImage(Bitmap bitmap, int width, int height)
	{
		// Size 0, so the shared missing image counts nothing against the cache.
		missingImage = new CacheEntry(bitmap, width, height, 0, null);
	}

	public String getLocator()
	{
		return locator;
	}

	public boolean isLoaded()
	{
		// Both are needed: setData alone does not mark the entry valid.
		return valid && data != null;
	}

	public Object getData()
	{
		// Before setMissingImage, an unloaded entry gives its own data, which may be null.
		if (isLoaded() || missingImage == null)
			return data;
		return missingImage.data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	/** Drops the bitmap; the entry stays as a placeholder that can be loaded again. */
	public void releaseData()
	{
		data = null;
		dataSize = 0;
		valid = false;
	}

	public int getWidth()
	{
		// Width and height fall back like getData, so a placeholder is laid out at the missing
		// image's size.
		if (isLoaded() || missingImage == null)
			return width;
		return missingImage.width;
	}

	public int getHeight()
	{
		if (isLoaded() || missingImage == null)
			return height;
		return missingImage.height;
	}
}
