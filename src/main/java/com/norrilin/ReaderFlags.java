/*
 * Holds a StatusFlags object, two boolean flags and a code, and packs them into one int with
 * encode.
 */
package com.norrilin;

public class ReaderFlags {
	public ReaderFlags() {
		 this.state = new StatusFlags();
        this.state.flag0 = false;
        this.state.flag1 = false;
        this.state.flag2 = false;
        this.state.flag3 = false;
        this.state.flag4 = false;
        this.state.flag5 = false;
        this.state.flag6 = false;
        this.state.flag7 = false;
	}
	
	 public boolean lowFlag;
     public boolean highFlag = false;
	 
     public int code = 0x00;

     public int encode()
     {
         // Status bitmask goes above bit 8 and code fills the low byte. Then highFlag sets bit 7
         // and lowFlag sets bit 4; for example, code 0x01 with highFlag gives 0x81.
         int bitQ = state.toBitmask() << 8 | code;
         if (highFlag)
             bitQ |= (1 << 7);
         if (lowFlag)
             bitQ |= (1 << 4);
         return bitQ;
     }
	
	 public StatusFlags state;
}
