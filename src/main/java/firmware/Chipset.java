/*
 * Chip families FirmwareInfo can report; Unknown when no firmware section identifies one.
 */
package firmware;

/**
 * Chipset
 */
public enum Chipset {
    E710,
    Silion,
    IH45,
    Unknown
}
