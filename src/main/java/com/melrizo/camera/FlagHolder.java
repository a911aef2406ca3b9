package com.melrizo.camera;

/**
 * When enabled, AKAVImage writes the mode register on every start and stop, and LogBuffer's
 * debugEnabled starts from it.
 */
public class FlagHolder {
    public static boolean enabled = false;
}
