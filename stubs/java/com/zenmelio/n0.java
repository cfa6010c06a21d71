package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the base of the tag filters.
 */
public abstract class n0 {
}
