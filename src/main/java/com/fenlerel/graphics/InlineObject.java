package com.fenlerel.graphics;

/**
 * An object placed in a line of text, such as a picture: it takes its own width and height in the
 * line and is drawn through GraphicsContext.drawObject.
 */
public interface InlineObject {
	int getWidth();

	int getHeight();
}
