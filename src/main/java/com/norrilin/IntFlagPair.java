/*
 * Read-only pair of an int value and a boolean flag, fixed at construction.
 */
package com.norrilin;

public class IntFlagPair {
	private int value;
	private boolean flag;

	public IntFlagPair(int value, boolean flag) {
		this.value = value;
		this.flag = flag;
	}

	public boolean getFlag() {
		return this.flag;
	}

	public int getValue() {
		return this.value;
	}
}
