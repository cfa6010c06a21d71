/*
 * Three work modes, each with the integer code that value returns.
 */
package com.drarilor.inf;

public enum WorkMode2 {
	Passivity(0),
	Init(1),
	Update(2);
	
	int code;
	WorkMode2(int code){
		this.code = code;
	}
	
	public int value(){
		return code;
	}
}
