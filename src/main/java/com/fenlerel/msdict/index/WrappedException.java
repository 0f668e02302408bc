package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.EngineException;

/**
 * Carries a checked reader error out of a callback that cannot throw it.
 */
public class WrappedException extends RuntimeException {
	public WrappedException(Exception cause) {
		super(cause);
	}

	/** Throws the wrapped error again. */
	public void unwrap() throws DictionaryException, EngineException {
		// Each known type is thrown again as itself.
		Throwable cause = getCause();
		if (cause instanceof DictionaryException)
			throw (DictionaryException) cause;
		if (cause instanceof EngineException)
			throw (EngineException) cause;
		// Any other cause comes out as an EngineException carrying its text ("null" when there is
		// no cause).
		throw new EngineException(String.valueOf(cause));
	}
}
