package com.honeywell.rfidservice.rfid;

/**
 * A Gen2 memory bank (0 reserved, 1 EPC, 2 TID, 3 user) with a start word address, a block count,
 * a hex value and an access password.
 */
public class BankInfo {
    private final int bankId;
    private int startAddr;
    private int blockcnt;
    private String bankValue;
    private String password;

    public BankInfo(int bankId) {
        this.bankId = bankId;
    }

    public BankInfo(String bankValue, int bankId) {
        this.bankId = bankId;
        this.bankValue = bankValue;
    }

    public BankInfo(BankInfo other) {
        this.bankId = other.bankId;
        this.startAddr = other.startAddr;
        this.blockcnt = other.blockcnt;
        this.bankValue = other.bankValue;
        this.password = other.password;
    }

    public int getBankID() {
        return bankId;
    }

    public int getStartAddr() {
        return startAddr;
    }

    public void setStartAddr(int startAddr) {
        this.startAddr = startAddr;
    }

    public int getBlockcnt() {
        return blockcnt;
    }

    public void setBlockcnt(int blockcnt) {
        this.blockcnt = blockcnt;
    }

    public String getBankValue() {
        return bankValue;
    }

    public void setBankValue(String bankValue) {
        this.bankValue = bankValue;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
