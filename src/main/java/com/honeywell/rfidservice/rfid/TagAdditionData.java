package com.honeywell.rfidservice.rfid;

/**
 * Data read together with each tag. The ordinal is the Gen2 bank number plus one, so keep the
 * order.
 */
public enum TagAdditionData {
    NONE,
    RESERVED_BANK,
    EPC_BANK,
    TID_BANK,
    USER_BANK,
    CONFIG_WORD;

    /**
     * -1 for NONE.
     */
    public static int getBankId(TagAdditionData data) {
        return data.ordinal() - 1;
    }
}
