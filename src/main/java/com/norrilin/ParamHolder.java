package com.norrilin;

/**
 * value is package-private, so only com.norrilin code can set or read it.
 */
public class ParamHolder extends AbstractReader {
    int value;
}
