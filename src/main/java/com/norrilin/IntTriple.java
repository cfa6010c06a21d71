/*
 * Holds three ints set by the constructor; the package-visible fields stay writable within this
 * package.
 */
package com.norrilin;

public class IntTriple {
	int first, second, third;

	public IntTriple(int first, int second, int third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	public int getThird() {
		return third;
	}

}
