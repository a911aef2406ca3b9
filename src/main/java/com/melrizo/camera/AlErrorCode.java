/*
 * Defines the library's numeric error codes and turns each into its constant name for logs and
 * messages.
 */
package com.melrizo.camera;

/**
 * The library's error codes, as ResultMapper gives them to callers.
 */
public class AlErrorCode {
    public static final int ERR_NONE = 0;
    public static final int ERR_BUSY = 140;
    public static final int ERR_TIMEOUT = 141;
    public static final int ERR_NOT_STREAMING = 142;
    public static final int ERR_INVALID_PARAM = 143;
    public static final int ERR_NULL_POINTER = 147;
    public static final int ERR_UNKNOWN = 149;

    /**
     * Known codes give their constant's name; any other value gives ERR_UNKNOWN(n). ERR_UNKNOWN
     * itself has no case, so 149 gives "ERR_UNKNOWN(149)", and -2 gives "ERR_UNKNOWN(-2)".
     */
    public static String errorCode2String(int code) {
        switch (code) {
            case ERR_NONE:
                return "ERR_NONE";
            case ERR_BUSY:
                return "ERR_BUSY";
            case ERR_TIMEOUT:
                return "ERR_TIMEOUT";
            case ERR_NOT_STREAMING:
                return "ERR_NOT_STREAMING";
            case ERR_INVALID_PARAM:
                return "ERR_INVALID_PARAM";
            case ERR_NULL_POINTER:
                return "ERR_NULL_POINTER";
            default:
                return "ERR_UNKNOWN(" + code + ")";
        }
    }
}
