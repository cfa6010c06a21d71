/*
 * Marker interface with no methods for reader event listeners.
 */
package com.norrilin;

public interface ReaderEventListener {
}
