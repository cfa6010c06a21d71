/*
 * Empty abstract base class; its package-private constructor means only classes in this package
 * can extend it.
 */
package com.norrilin;

public abstract class AbstractReader {

	AbstractReader() {

	}
}
