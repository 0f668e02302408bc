package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.EngineException;

/**
 * A block is not loaded yet; the query is retried once the source has it.
 */
public class NotLoadedException extends EngineException {
}
