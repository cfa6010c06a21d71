/*
 * Air protocols a command can target; CommandParams defaults to Gen2.
 */
package com.norrilin;

public enum Protocol {
    Gen2,
    ISO18000_6B;
}
