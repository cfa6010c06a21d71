/*
 * Callback that receives each simulated beep's high or low edge, its duration and a tone level.
 */
package com.honeywell.rfidservice.rfid;

public interface BeepListener {

    void onBeep(boolean on, int during, int level);
}
