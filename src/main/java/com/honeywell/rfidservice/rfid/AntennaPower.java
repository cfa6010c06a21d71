package com.honeywell.rfidservice.rfid;

/**
 * Read and write power of one antenna.
 */
public class AntennaPower {
    public int antennaId;
    public int readPower;
    public int writePower;

    public AntennaPower(int antennaId, int readPower, int writePower) {
        this.antennaId = antennaId;
        this.readPower = readPower;
        this.writePower = writePower;
    }
}
