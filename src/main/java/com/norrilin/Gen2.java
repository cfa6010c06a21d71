package com.norrilin;

/**
 * Gen2 protocol types of the module readers. The enums travel to the module as their ordinals,
 * so their order is the module's.
 */
public class Gen2 {
    /**
     * Gen2 session 0-3.
     */
    public enum SessionE {
        Session0, Session1, Session2, Session3
    }

    /**
     * Memory banks in Gen2 bank-number order (0 reserved, 1 EPC, 2 TID, 3 user).
     */
    public enum MemBankE {
        RESERVED, EPC, TID, USER
    }

    public enum TargetE {
        A, B, AB, BA
    }

    public enum TagEncodingE {
        FM0, M2, M4, M8
    }

    public enum TariE {
        TARI_25US, TARI_12_5US, TARI_6_25US
    }

    public enum DivideRatioE {
        DR8, DR64_3
    }

    public enum WriteModeE {
        WORD_ONLY, BLOCK_ONLY
    }

    /**
     * Q algorithm: DynamicQ lets the module adapt Q, StaticQ fixes it.
     */
    public static abstract class Q {
    }

    public static class DynamicQ extends Q {
    }

    public static class StaticQ extends Q {
        public int initialQ;

        public StaticQ(int initialQ) {
            this.initialQ = initialQ;
        }
    }

    /**
     * 32-bit access password; the String form is its hex text, e.g. "0000FFFF".
     */
    public static class Gen2Password implements ReaderEventListener {
        public int password;

        public Gen2Password(int password) {
            this.password = password;
        }

        public Gen2Password(String hex) throws ReaderException {
            this(parseHex(hex));
        }

        private static int parseHex(String hex) throws ReaderException {
            try {
                return (int) Long.parseLong(hex, 16);
            } catch (NumberFormatException e) {
                throw new ReaderException("Invalid password: " + hex);
            }
        }
    }

    /**
     * Selects tags whose bank holds data from bit address on, bitLength bits long.
     */
    public static class Gen2TagFilter implements ReadConfig {
        boolean invert;
        MemBankE bank;
        int address;
        byte[] data;
        int bitLength;

        public Gen2TagFilter(MemBankE bank, int address, byte[] data, int bitLength) {
            this.bank = bank;
            this.address = address;
            this.data = data;
            this.bitLength = bitLength;
        }

        public boolean Invert() {
            return invert;
        }

        public Object GetAttribe() {
            return bank;
        }

        public int Filteraddress() {
            return address;
        }

        public int Filterlength() {
            return bitLength;
        }

        public byte[] FilterData() {
            return data;
        }
    }

    /**
     * The Gen2 lock payload: ten mask bits and ten action bits, two per field (kill password,
     * access password, EPC, TID, user), each pair being password-write and permalock. mask and
     * action hold the ten bits big-endian in two bytes.
     */
    public static class Gen2LockAction extends AbstractReader {
        public static final Gen2LockAction KILL_UNLOCK = new Gen2LockAction(0x300, 0x000);
        public static final Gen2LockAction KILL_LOCK = new Gen2LockAction(0x300, 0x200);
        public static final Gen2LockAction KILL_PERMALOCK = new Gen2LockAction(0x300, 0x300);
        public static final Gen2LockAction ACCESS_UNLOCK = new Gen2LockAction(0x0C0, 0x000);
        public static final Gen2LockAction ACCESS_LOCK = new Gen2LockAction(0x0C0, 0x080);
        public static final Gen2LockAction ACCESS_PERMALOCK = new Gen2LockAction(0x0C0, 0x0C0);
        public static final Gen2LockAction EPC_UNLOCK = new Gen2LockAction(0x030, 0x000);
        public static final Gen2LockAction EPC_LOCK = new Gen2LockAction(0x030, 0x020);
        public static final Gen2LockAction EPC_PERMALOCK = new Gen2LockAction(0x030, 0x030);
        public static final Gen2LockAction TID_UNLOCK = new Gen2LockAction(0x00C, 0x000);
        public static final Gen2LockAction TID_LOCK = new Gen2LockAction(0x00C, 0x008);
        public static final Gen2LockAction TID_PERMALOCK = new Gen2LockAction(0x00C, 0x00C);
        public static final Gen2LockAction USER_UNLOCK = new Gen2LockAction(0x003, 0x000);
        public static final Gen2LockAction USER_LOCK = new Gen2LockAction(0x003, 0x002);
        public static final Gen2LockAction USER_PERMALOCK = new Gen2LockAction(0x003, 0x003);

        byte[] mask;
        byte[] action;

        private Gen2LockAction(int mask, int action) {
            this.mask = new byte[]{(byte) (mask >> 8), (byte) mask};
            this.action = new byte[]{(byte) (action >> 8), (byte) action};
        }

        public Gen2LockAction(Gen2LockAction other) {
            this.mask = other.mask.clone();
            this.action = other.action.clone();
        }
    }

    /**
     * Reads len words of bank from wordAddress alongside each inventoried tag.
     */
    public static class ReadData extends TagFilter {
        public MemBankE Bank;
        public int WordAddress;
        public byte Len;

        public ReadData(MemBankE bank, int wordAddress, byte len) {
            Bank = bank;
            WordAddress = wordAddress;
            Len = len;
        }
    }

    public static class WriteData extends TagFilter {
        public MemBankE Bank;
        public int WordAddress;
        public short[] Data;

        public WriteData(MemBankE bank, int wordAddress, short[] data) {
            Bank = bank;
            WordAddress = wordAddress;
            Data = data;
        }
    }

    public static class BlockWrite extends TagFilter {
        public MemBankE Bank;
        public int WordPtr;
        public byte WordCount;
        public short[] Data;

        public BlockWrite(MemBankE bank, int wordPtr, byte wordCount, short[] data) {
            Bank = bank;
            WordPtr = wordPtr;
            WordCount = wordCount;
            Data = data;
        }
    }

    public static class BlockPermaLock extends TagFilter {
        public MemBankE Bank;
        public byte ReadLock;
        public int BlockPtr;
        public byte BlockRange;
        public short[] Mask;

        public BlockPermaLock(MemBankE bank, byte readLock, int blockPtr, byte blockRange, short[] mask) {
            Bank = bank;
            ReadLock = readLock;
            BlockPtr = blockPtr;
            BlockRange = blockRange;
            Mask = mask;
        }
    }

    public static class Kill extends TagFilter {
        public int KillPassword;

        public Kill(int killPassword) {
            KillPassword = killPassword;
        }
    }

    public static class Lock extends TagFilter {
        public int AccessPassword;
        public AbstractReader Action;

        public Lock(int accessPassword, AbstractReader action) {
            AccessPassword = accessPassword;
            Action = action;
        }
    }

    public static class WriteTag extends TagFilter {
        public TagData Epc;

        public WriteTag(TagData epc) {
            Epc = epc;
        }
    }
}
