package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.EngineException;

/**
 * A block of the dictionary file is damaged: its bytes do not decode.
 */
public class CorruptDataException extends EngineException {
	public CorruptDataException() {
	}

	public CorruptDataException(String message) {
		super(message);
	}
}
