/*
 * Method-less interface; CommandParams only stores and returns instances of it.
 */
package com.norrilin;

public interface ReadConfig {
}
