package com.uhf.api.cls;

/**
 * Stand-in for a helper object of the reader module vendor API; SilionSerialReader makes one and
 * calls nothing on it.
 */
public class a_2 {
}
