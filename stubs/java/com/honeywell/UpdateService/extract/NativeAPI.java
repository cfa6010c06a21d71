package com.honeywell.UpdateService.extract;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the native library (JNI) that hands the firmware checks their key material. That
 * library cannot be had and its values are hidden on purpose: this stand-in holds none of them. It
 * hands on whatever a properties file on this machine gives, named by the system property
 * "nativeapi.keys", one entry per method (a to i; g, the only byte array, in Base64). Without that
 * setting, or without the entry asked for, it fails as the missing library would. A test or a
 * person who wants a firmware file to verify makes a key pair and a file signed with it, and names
 * the public key here (h: Base64 X.509, for the whole-file signature).
 */
public class NativeAPI {
    private static String value(String name) {
        String path = System.getProperty("nativeapi.keys");
        if (path != null) {
            Properties keys = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                keys.load(in);
            } catch (IOException e) {
                throw new UnsatisfiedLinkError("Cannot read " + path + ": " + e.getMessage());
            }
            String value = keys.getProperty(name);
            if (value != null) {
                return value;
            }
        }
        throw new UnsatisfiedLinkError("No native library for NativeAPI." + name + "()");
    }

    /** AES initialisation vector, hex. */
    public static String a() {
        return value("a");
    }

    /** AES key, hex. */
    public static String b() {
        return value("b");
    }

    /** Suffix of the chained hashes. */
    public static String c() {
        return value("c");
    }

    /** Key of the IH40 signature, Base64. */
    public static String d() {
        return value("d");
    }

    /** Key of the IH45 signature, Base64. */
    public static String e() {
        return value("e");
    }

    /** Prefix of the IH45 signature. */
    public static String f() {
        return value("f");
    }

    /** Footer of raw IH45 files. */
    public static byte[] g() {
        return Base64.getDecoder().decode(value("g"));
    }

    /** Public key of the whole-file signature, Base64 X.509. */
    public static String h() {
        return value("h");
    }

    /** Prefix that a chained hash must not start with. */
    public static String i() {
        return value("i");
    }
}
