/*
 * Pairs a numeric error code with readable text; matching, equality and hashing use only the
 * number, so constants with the same code but different text are equal, and equals also accepts a
 * boxed Integer.
 */
package com.honeywell.rfidservice.readers.E710;

public class ErrorCode {
    public final int code;
    public final String description;

    public ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public boolean matches(int errorCode) {
        return this.code == errorCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ErrorCode) {
            return this.code == ((ErrorCode)obj).code;
        }
        else if (obj instanceof Integer) {
            return this.code == (int)obj;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.code;
    }
}
