/*
 * Keeps firmware files opened from content URIs or streams under integer ids, with per-id state
 * that later calls look up. The order is open, then parseFirmware to run detection and collect the
 * firmware types found in the sections, then getResult, getFirmwareTypes or getTree to read the
 * outcome, and close to drop the id. Ids come from a counter shared by all instances, while each
 * instance has its own id map. getInstance and release maintain one reference-counted shared
 * instance. compareVersions orders version strings token by token.
 */
package firmware;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.StringUtils;

public class FirmwareManager {
    /**
     * Guards the static nextId, which the instance-level locks alone would not protect across
     * instances.
     */
    private final static Object lock = new Object();
    private static int nextId = 0;
    private final Context context;

    /**
     * State for one id: the stream, its detector, the last parse outcome (NONE until parseFirmware
     * runs) and the types found.
     */
    private static class ExtractState {
        InputStream stream;
        FirmwareDetector reader;
        ExtractResult result = ExtractResult.NONE;
        final List<FirmwareType> types = new ArrayList<>();
        boolean open = false;
    }

    private final Map<Integer, ExtractState> streams = new HashMap<>();

    FirmwareManager(Context context) {
        this.context = context;
    }

    /**
     * One token of a version string: a run of characters of one PartType, with its text.
     */
    private static class Version {
        PartType type;
        String text;

        enum PartType {
            ALPHA,
            NUMBER,
            OTHER;

            boolean matches(char ch) {
                return of(ch) == this;
            }

            /**
             * Only ASCII letters and digits count as ALPHA and NUMBER; dots, dashes, spaces and
             * non-ASCII letters are all OTHER.
             */
            static PartType of(char ch) {
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                    return ALPHA;
                } else if (ch >= '0' && ch <= '9') {
                    return NUMBER;
                } else {
                    return OTHER;
                }
            }
        }
    }

    /**
     * Returns -1 if there is no context or the resolver cannot find the URI; otherwise returns the
     * id from open(InputStream).
     */
    public synchronized int open(Uri uri) {
        ContentResolver resolver;
        if (context != null) {
            resolver = context.getContentResolver();
        } else {
            return -1;
        }
        try {
            return open(resolver.openInputStream(uri));
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        }
        return -1;
    }

    /**
     * Registers a stream that is already open, as open(Uri) does, and returns its id.
     */
    synchronized int open(InputStream stream) {
        ExtractState state = new ExtractState();
        state.stream = stream;
        state.open = true;
        state.reader = new FirmwareDetector(state.stream);
        synchronized (lock) {
            // Pre-increment makes ids start at 1, away from the -1 failure value.
            streams.put(++nextId, state);
            return nextId;
        }
    }

    /**
     * An id that was never opened, or was already closed, yields EXTRACTOR_NOT_FOUND.
     */
    public synchronized ExtractResult getResult(int id) {
        ExtractState state = streams.get(id);
        if (state != null) {
            return state.result;
        }
        return ExtractResult.EXTRACTOR_NOT_FOUND;
    }

    /**
     * toArray returns a new array, so callers cannot change the stored list; an unknown id gives
     * an empty array.
     */
    public synchronized FirmwareType[] getFirmwareTypes(int id) {
        ExtractState state = streams.get(id);
        if (state != null) {
            return state.types.toArray(new FirmwareType[0]);
        }
        return new FirmwareType[0];
    }

    public FirmwareInfo getTree(int id) {
        synchronized (this) {
            ExtractState state = streams.get(id);
            if (state != null) {
                FirmwareImage tree = state.reader.getFormat();
                if (tree != null) {
                    return new FirmwareInfo(tree);
                }
            }
            return null;
        }
    }

    /**
     * The entry is removed even if closing the stream throws; the method returns 0 in every case.
     */
    public synchronized int close(int id) {
        ExtractState state = streams.get(id);
        if (state != null) {
            if (state.open && state.stream != null) {
                try {
                    state.stream.close();
                    state.open = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            state.stream = null;
            state.reader = null;
            streams.remove(id);
        }
        return 0;
    }

    private interface NodeConsumer {
        void accept(SectionNode node);
    }

    private void forEachSection(SectionNode section, NodeConsumer consumer) {
        consumer.accept(section);
        for (SectionNode s : section.children) {
            forEachSection(s, consumer);
        }
    }

    /**
     * Returns 0 when detection succeeds, even if no known section turns up (result
     * EMPTY_FIRMWARE), and -1 when detection fails, the id is unknown or an IOException occurs;
     * after an IOException the result keeps its earlier value.
     */
    public synchronized int parseFirmware(int id) {
        ExtractState state = streams.get(id);
        if (state != null) {
            try {
                int res;
                res = state.reader.detect() ? 0 : -1;
                if (res != 0) {
                    state.result = ExtractResult.INVALID_FIRMWARE;
                } else {
                    state.result = ExtractResult.SUCCESS;
                    FirmwareImage image = state.reader.getFormat();
                    if (image != null) {
                        // Sections are walked parent first, and each matching section adds its
                        // types, so repeats are possible: two E710 software sections add HON_RFID
                        // twice, and an IH25 FOTA section adds both IH25_BLUETOOTH and
                        // SILION_RFID. Unlisted section types add nothing.
                        for (SectionNode child : image.sections) {
                            forEachSection(child, node -> {
                                switch (node.type) {
                                    case FIRMWARE_E710_SOFTWARE:
                                    case FIRMWARE_E710_BASEBAND:
                                    case FIRMWARE_E710_SOFTWARE_3_2:
                                    case FIRMWARE_E710_BASEBAND_3_2:
                                        state.types.add(FirmwareType.HON_RFID);
                                        break;
                                    case FIRMWARE_SILION_IH25_FOTA:
                                        state.types.add(FirmwareType.IH25_BLUETOOTH);
                                        state.types.add(FirmwareType.SILION_RFID);
                                        break;
                                    case FIRMWARE_SILION_SERIAL:
                                        state.types.add(FirmwareType.SILION_RFID);
                                        break;
                                    case FIRMWARE_IH45_USB:
                                        state.types.add(FirmwareType.IH45_USB);
                                        break;
                                    case FIRMWARE_IH45_BLE:
                                    case FIRMWARE_IH45_BLE_3_2:
                                        state.types.add(FirmwareType.IH45_BLUETOOTH);
                                        break;
                                }
                            });
                        }
                        // Checked only when a format exists; if getFormat returns null the result
                        // stays SUCCESS with no types.
                        if (state.types.size() <= 0) {
                            state.result = ExtractResult.EMPTY_FIRMWARE;
                        }
                    }
                }
                return res;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Splits wherever the PartType changes: "1.10rc2" becomes "1", ".", "10", "rc", "2", and ".."
     * stays one OTHER token. An empty string yields no tokens.
     */
    private static Version[] tokenize(String version) {
        StringBuilder stringBuilder = new StringBuilder();
        List<Version> parts = new ArrayList<>();
        Version.PartType last = null;
        for (char ch : version.toCharArray()) {
            if (last != null) {
                if (!last.matches(ch)) {
                    Version component = new Version();
                    component.type = last;
                    component.text = stringBuilder.toString();
                    parts.add(component);
                    stringBuilder.setLength(0);
                }
            }
            stringBuilder.append(ch);
            last = Version.PartType.of(ch);
        }
        if (stringBuilder.length() > 0) {
            Version component = new Version();
            component.type = last;
            component.text = stringBuilder.toString();
            parts.add(component);
        }
        return parts.toArray(new Version[0]);
    }

    /**
     * Requires left to have at least as many tokens as right, which compareVersionsNullable
     * arranges. Tokens pair up by position and each pair must share a PartType, else a
     * RuntimeException is thrown, so "1.2" against "1a2" fails instead of comparing.
     */
    private static int compareParts(Version[] left, Version[] right) {
        for (int i = 0; i < right.length; ++i) {
            if (left[i].type != right[i].type) {
                throw new RuntimeException("Different format of versions: " + StringUtils.join(left, "", v -> v.text) + " " + StringUtils.join(right, "", v -> v.text));
            }
        }
        for (int i = 0; i < right.length; ++i) {
            int diff;
            switch (left[i].type) {
                // Digit runs compare as numbers, so "10" beats "9"; a run too long for an int
                // makes parseInt throw NumberFormatException.
                case NUMBER:
                    int lhs = Integer.parseInt(left[i].text);
                    int rhs = Integer.parseInt(right[i].text);
                    if (lhs != rhs) {
                        return lhs - rhs;
                    }
                    break;
                case ALPHA:
                    diff = StringUtils.compare(StringUtils.swapCase(left[i].text), StringUtils.swapCase(right[i].text));
                    if (diff != 0) {
                        return diff;
                    }
                    break;
                case OTHER:
                    diff = StringUtils.compare(left[i].text, right[i].text);
                    if (diff != 0) {
                        return diff;
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown type of versions: " + StringUtils.join(left, "", v -> v.text) + " " + StringUtils.join(right, "", v -> v.text));
            }
        }
        // If every shared token is equal, the version with extra tokens is greater, e.g. "1.2.1"
        // over "1.2".
        if (left.length > right.length) {
            return 1;
        }
        return 0;
    }

    public static int compareVersions(String lhs, String rhs, boolean empty, boolean nonCaseSensitive) {
        if (nonCaseSensitive) {
            return compareVersionsNullable(lhs, rhs, empty);
        } else {
            return compareVersionsNullable(lhs == null ? null : lhs.toLowerCase(), rhs == null ? null : rhs.toLowerCase(), empty);
        }
    }

    /**
     * With empty true, null sorts before any non-null version and two nulls are equal; with empty
     * false any null throws.
     */
    private static int compareVersionsNullable(String lhs, String rhs, boolean empty) {
        if (empty) {
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return -1;
            } else if (rhs == null) {
                return 1;
            }
        } else if (lhs == null || rhs == null) {
            throw new RuntimeException("Empty version");
        }
        Version[] versionsLeft = tokenize(lhs);
        Version[] versionsRight = tokenize(rhs);
        // Puts the longer token list on the left as compareParts requires, negating the result
        // when the sides are swapped: "1.2" vs "1.2.1" gives -(1) = -1.
        if (versionsLeft.length < versionsRight.length) {
            return -compareParts(versionsRight, versionsLeft);
        } else {
            return compareParts(versionsLeft, versionsRight);
        }
    }

    // Reference-counted shared instance
    private static class SharedHolder {
        static int refCount;
        static FirmwareManager instance;
    }

    /**
     * Each call adds a reference for release to drop; only the first call's context, as its
     * application context, is kept.
     */
    public static FirmwareManager getInstance(Context context) {
        synchronized (SharedHolder.class) {
            if (SharedHolder.instance == null) {
                SharedHolder.instance = new FirmwareManager(context.getApplicationContext());
                SharedHolder.refCount = 1;
            } else {
                ++SharedHolder.refCount;
            }
            return SharedHolder.instance;
        }
    }

    /**
     * The handle is not entered in the id map, so the id-based methods do not reach it.
     */
    public static FirmwareHandle createParser(InputStream stream) {
        return new FirmwareHandle(stream);
    }

    /**
     * Works on the shared count, not on this object: when the count drops to zero the shared
     * instance is cleared and the next getInstance builds a new one; the count is never left below
     * zero.
     */
    public void release() {
        synchronized (SharedHolder.class) {
            --SharedHolder.refCount;
            if (SharedHolder.refCount <= 0) {
                SharedHolder.instance = null;
                SharedHolder.refCount = 0;
            }
        }
    }

    public enum FirmwareType {
        IH25_BLUETOOTH,
        IH45_BLUETOOTH,
        IH45_USB,
        HON_RFID,
        SILION_RFID
    }

    public enum ExtractResult {
        NONE,
        SUCCESS,
        INVALID_FIRMWARE,
        EMPTY_FIRMWARE,
        EXTRACTOR_NOT_FOUND,
        NOT_SUPPORT
    }
}
