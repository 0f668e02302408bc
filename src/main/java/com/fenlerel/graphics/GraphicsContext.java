package com.fenlerel.graphics;

/**
 * Drawing and measuring surface the text layout works against. Coordinates and sizes are in
 * layout units; colours are 0xRRGGBB values in the low bits of a long.
 */
public interface GraphicsContext {
	void setTextScale(float textScale);

	int getCharWidth(char ch);

	int getTextWidth(char[] text, int start, int len);

	long queryFlags(long flags, long mask);

	void drawPoint(int x, int y);

	void drawCircle(int x, int y, int radius);

	void fillRect(int x1, int y1, int x2, int y2);

	int getLineHeight();

	void drawObject(int x, int y, InlineObject object, float additionalXScaling);

	int getDescent();

	/** Colour for text shown with the given flags (links). */
	long getColor(long flags, long mask);

	/**
	 * fontCookie picks the typeface, size 0-3 the size step, style bit 2 bold and bit 4 italic,
	 * smallCapsMode 1 draws lower case as small capitals.
	 */
	void setFont(int fontCookie, int size, int style, int smallCapsMode);

	void setTextColor(long color);

	int getSupportedFeatures();

	void drawRect(int x1, int y1, int x2, int y2);

	void setFillColor(long color);

	void flush();

	void clearRect(int x1, int y1, int x2, int y2);

	void detachCanvas();

	void drawLine(int x1, int y1, int x2, int y2);

	boolean supportsColors();

	boolean supportsFonts();

	boolean supportsObjects();

	void drawText(char[] text, int start, int len, int x, int y);

	void setStrokeColor(long color);
}
