/*
 * Fixed set of ten region codes, including OPEN and Unknown.
 */
package com.norrilin;

public enum RegionCode {
    NA, China, Europe1, Europe2, Europe3, Korea, IN, OPEN, China2, Unknown
}
