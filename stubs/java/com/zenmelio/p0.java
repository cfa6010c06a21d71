package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the base of the tag operations.
 */
public abstract class p0 {
}
