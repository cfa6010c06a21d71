package logging;

import android.util.Log;

import com.honeywell.rfidservice.utils.ByteUtils;

/**
 * The SDK's log, over android.util.Log. The short names (d, i, w, e) and the long ones (debug,
 * info, warn, error, log) write at the same levels; byte arrays are written as hex, and
 * exceptions with their stack trace under one tag.
 */
public class Logger {
    private static final String TAG = "RfidSdk";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, byte[] data) {
        d(tag, ByteUtils.bytes2HexStr_v3(data, " "));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void debug(String tag, byte[] data) {
        d(tag, data);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void info(String tag, byte[] data) {
        i(tag, ByteUtils.bytes2HexStr_v3(data, " "));
    }

    public static void log(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void logException(Throwable t) {
        logException(TAG, t);
    }

    public static void e(Throwable t) {
        logException(TAG, t);
    }

    public static void error(Throwable t) {
        logException(TAG, t);
    }

    public static void exception(Throwable t) {
        logException(TAG, t);
    }

    /**
     * Writes length bytes from offset as hex after the prefix; a null separator joins them without
     * one.
     */
    public static void logBytes(String tag, String prefix, byte[] data, int offset, int length, String separator) {
        d(tag, prefix + ByteUtils.bytes2HexStr_v3(data, offset, length, separator));
    }
}
