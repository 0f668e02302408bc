package com.fenlerel.document;

import com.fenlerel.graphics.InlineObject;

/**
 * A picture of an article, placed in the text as an inline object.
 */
public interface Image extends InlineObject {
}
