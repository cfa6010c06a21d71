/*
 * Collects the settings for one tag read into a CommandModel.ParamSet: a read mode with its count
 * or duration command, per-bank read commands, an optional hex mask and bank values to match.
 * setLimit and the add methods append a Command to the same paramSet and return the builder, so
 * calls chain and commands keep the order they were added in. The getters read back the mode,
 * limit, addition data and read option next to the paramSet. getBanks turns the first
 * InventoryResult command back into BankInfo objects.
 */
package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class ReadRequestBuilder {
    private final CommandModel.ParamSet paramSet = new CommandModel.ParamSet();
    /**
     * True only after setLimit received a negative limit; it stays false if setLimit is never
     * called.
     */
    private boolean infinite = false;
    private TagAdditionData additionData = null;
    private TagReadOption readOption = null;
    private BankInfo bankInfo = null;
    /**
     * Stays -1 until setLimit stores the caller's value as given, in every mode.
     */
    private long limit = -1L;
    ReadRequestBuilder() {
        paramSet.ids.add(1);
    }

    /**
     * Maps the limit to a mode: a negative limit reads until stopped and adds no command, zero
     * adds a count command with count 1, and a positive value adds a duration command, so 500
     * gives READ_DURATION with duration 500. A second call appends another command, while mode and
     * limit reflect only the last call.
     */
    ReadRequestBuilder setLimit(long limit) {
        if (limit < 0) {
            paramSet.mode = ReadMode.READ_INFINITELY.getValue();
        } else if (0 == limit) {
            paramSet.mode = ReadMode.READ_CERTAIN_COUNT.getValue();
            CommandModel.ParamSet.CountParams countParams = new CommandModel.ParamSet.CountParams();
            countParams.count = 1;
            paramSet.add(new CommandModel.Command(countParams));
        } else {
            paramSet.mode = ReadMode.READ_DURATION.getValue();
            CommandModel.ParamSet.DurationParams durationParams = new CommandModel.ParamSet.DurationParams();
            // The int cast keeps only the low 32 bits, so limits above Integer.MAX_VALUE are not
            // carried over intact.
            durationParams.duration = (int)limit;
            paramSet.add(new CommandModel.Command(durationParams));
        }
        // Derived from the mode just set rather than from the sign of limit, so it agrees with
        // getMode.
        this.infinite = (ReadMode.READ_INFINITELY.getValue() == paramSet.mode);
        this.limit = limit;
        return this;
    }

    ReadRequestBuilder setAdditionBank(BankInfo bankInfo) {
        if (null == bankInfo) {
            // A null bank means no addition data and adds no command.
            additionData = TagAdditionData.NONE;
        } else {
            // The constant is picked by position: the values() index is the bank ID plus one, so
            // bank ID 0 selects the second declared constant. A bank read command is added only
            // when the result is not NONE.
            additionData = TagAdditionData.values()[bankInfo.getBankID() + 1];
            if (TagAdditionData.NONE != additionData) {
                addBankOp(bankInfo);
            }
        }
        return this;
    }

    int getCount() {
        return paramSet.count();
    }

    CommandModel.ParamSet getParamSet() {
        return paramSet;
    }

    ReadMode getMode() {
        return ReadMode.fromValue(paramSet.mode);
    }

    long getLimit() {
        return limit;
    }

    TagAdditionData getAdditionData() {
        return additionData;
    }

    TagReadOption getReadOption() {
        return readOption;
    }

    boolean isInfinite() {
        return infinite;
    }

    /**
     * Appends one bank read command per call, chosen by bank IDs 0 to 3 and carrying the caller's
     * start address and block count. Any other ID adds nothing but is still recorded as the last
     * bank info, while null is ignored and leaves it unchanged.
     */
    ReadRequestBuilder addBankOp(BankInfo bankInfo) {
        if (null == bankInfo) {
            return this;
        }
        switch (bankInfo.getBankID()) {
            case 0:{
                CommandModel.ParamSet.ReservedBankParams operation = new CommandModel.ParamSet.ReservedBankParams();
                operation.startAddr = bankInfo.getStartAddr();
                operation.blockCount = bankInfo.getBlockcnt();
                paramSet.add(new CommandModel.Command(operation));
                break;
            }
            case 1:{
                CommandModel.ParamSet.EpcBankParams operation = new CommandModel.ParamSet.EpcBankParams();
                operation.startAddr = bankInfo.getStartAddr();
                operation.blockCount = bankInfo.getBlockcnt();
                paramSet.add(new CommandModel.Command(operation));
                break;
            }
            case 2:{
                CommandModel.ParamSet.TidBankParams operation = new CommandModel.ParamSet.TidBankParams();
                operation.bank = 0;
                operation.startAddr = bankInfo.getStartAddr();
                operation.blockCount = bankInfo.getBlockcnt();
                paramSet.add(new CommandModel.Command(operation));
                break;
            }
            case 3:{
                CommandModel.ParamSet.UserBankParams operation = new CommandModel.ParamSet.UserBankParams();
                operation.startAddr = bankInfo.getStartAddr();
                operation.blockCount = bankInfo.getBlockcnt();
                paramSet.add(new CommandModel.Command(operation));
                break;
            }
            default:
                break;
        }
        // Only the most recent bank is kept here, although every call adds its own command.
        this.bankInfo = bankInfo;
        return this;
    }

    /**
     * Scans the commands for the first InventoryResult, copies each present bank1 to bank3 value
     * into a new BankInfo in that order, then stops, so later InventoryResult commands are
     * skipped. Without any InventoryResult an empty array is returned.
     */
    BankInfo[] getBanks() {
        List<BankInfo> banks = new ArrayList<>();
        for (CommandModel.Command command : paramSet.getCommands()) {
            if (!(command.getParams() instanceof CommandModel.InventoryResult)) {
                continue;
            }
            CommandModel.InventoryResult inventoryResult = (CommandModel.InventoryResult)command.getParams();
            if (inventoryResult.bank1.isPresent()) {
                BankInfo bankInfo = new BankInfo(inventoryResult.bank1.get().bankId);
                bankInfo.setStartAddr(inventoryResult.bank1.get().startAddr);
                bankInfo.setBankValue(inventoryResult.bank1.get().value);
                banks.add(bankInfo);
            }
            if (inventoryResult.bank2.isPresent()) {
                BankInfo bankInfo = new BankInfo(inventoryResult.bank2.get().bankId);
                bankInfo.setStartAddr(inventoryResult.bank2.get().startAddr);
                bankInfo.setBankValue(inventoryResult.bank2.get().value);
                banks.add(bankInfo);
            }
            if (inventoryResult.bank3.isPresent()) {
                BankInfo bankInfo = new BankInfo(inventoryResult.bank3.get().bankId);
                bankInfo.setStartAddr(inventoryResult.bank3.get().startAddr);
                bankInfo.setBankValue(inventoryResult.bank3.get().value);
                banks.add(bankInfo);
            }
            break;
        }

        return banks.toArray(new BankInfo[0]);
    }

    BankInfo getBankInfo() {
        return bankInfo;
    }

    ReadRequestBuilder setReadOption(TagReadOption readOption) {
        this.readOption = readOption;
        return this;
    }

    /**
     * A null mask adds nothing; otherwise ByteUtils.hexStr2Bytes converts the hex string to bytes
     * for a mask command.
     */
    ReadRequestBuilder addHexMask(String mask) {
        if (null == mask) {
            return this;
        }
        CommandModel.ParamSet.HexMaskParams hexMaskParams = new CommandModel.ParamSet.HexMaskParams();
        hexMaskParams.mask = ByteUtils.hexStr2Bytes(mask);
        paramSet.add(new CommandModel.Command(hexMaskParams));
        return this;
    }

    /**
     * Wraps one bank value in a new InventoryResult command, so bankInfo must be non-null. The
     * start address is cast to short, so 40000 wraps to a negative number. Each call adds a
     * separate InventoryResult, and getBanks reads only the first.
     */
    ReadRequestBuilder addBankValue(BankInfo bankInfo) {
        CommandModel.InventoryResult result = new CommandModel.InventoryResult();
        CommandModel.InventoryResult.BankValue bankValue = new CommandModel.InventoryResult.BankValue();
        bankValue.bankId = bankInfo.getBankID();
        bankValue.startAddr = (short) bankInfo.getStartAddr();
        bankValue.value = bankInfo.getBankValue();
        result.add(bankValue);
        paramSet.add(new CommandModel.Command(result));
        return this;
    }

    /**
     * Numeric codes stored in paramSet.mode; getValue and fromValue convert between the two.
     */
    enum ReadMode {
        READ_CERTAIN_COUNT(0),
        READ_DURATION(1),
        READ_INFINITELY(2);

        private final int mValue;

        ReadMode(int value) {
            mValue = value;
        }

        int getValue() {
            return mValue;
        }

        /**
         * Any value other than 0 or 1, including negatives, maps to READ_INFINITELY.
         */
        static ReadMode fromValue(int value) {
            switch (value) {
                case 0:
                    return ReadMode.READ_CERTAIN_COUNT;
                case 1:
                    return ReadMode.READ_DURATION;
                default:
                    return ReadMode.READ_INFINITELY;
            }
        }
    }
}
