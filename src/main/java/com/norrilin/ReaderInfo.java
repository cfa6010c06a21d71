/*
 * Read-only holder for a reader's product name, serial number, antenna count and hardware and
 * firmware versions, filled once through the constructor.
 */
package com.norrilin;

public class ReaderInfo {
    private String productName;
    private String serialNumber;
    private int antennaCount;
    private String hardwareVersion;
    private String firmwareVersion;

    /**
     * Arguments come in a different order than the fields: hardware version comes before firmware
     * version, and antenna count is last.
     */
    public ReaderInfo(String productName, String serialNumber, String hardwareVersion, String firmwareVersion, int antennaCount) {
        this.productName = productName;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.antennaCount = antennaCount;
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public String getProductName()
    {
        return productName;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public int getAntennaCount()
    {
        return antennaCount;
    }

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }
}
