/*
 * Holds a serial port's path, name and baud rate as plain strings with getters and setters;
 * nothing checks or parses the values.
 */
package com.peltanex;

public class UsbPort {
    private String baudrate;
    private String name;
    private String path;

    public String getBaudrate() {
        return baudrate;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setBaudrate(String baudrate) {
        this.baudrate = baudrate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The text shows only path and baud rate, each in single quotes; name is left out.
     */
    @Override
    public String toString() {
        return "Device{" +
                "path='" + path + '\'' +
                ", baudrate='" + baudrate + '\'' +
                '}';
    }
}
