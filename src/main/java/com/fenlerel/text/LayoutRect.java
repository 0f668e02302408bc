package com.fenlerel.text;

/**
 * A rectangle of the text layout: left and top edge, width and height.
 */
public class LayoutRect {
	public int left;
	public int top;
	public int width;
	public int height;

	public LayoutRect(int left, int top, int width, int height) {
		setPosition(left, top);
		setSize(width, height);
	}

	public void setPosition(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean contains(int x, int y) {
		// Half-open: x == left is inside, x == left + width is outside. A width or height of 0 or
		// less contains nothing.
		return x >= left && x < left + width && y >= top && y < top + height;
	}
}
