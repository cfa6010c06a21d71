package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: dynamic Q.
 */
public class e_2 extends k_2 {
}
