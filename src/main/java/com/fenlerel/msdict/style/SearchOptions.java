package com.fenlerel.msdict.style;

/**
 * The engine's WriterFactory.
 */
public class SearchOptions extends WriterFactory {
}
