/*
 * A checked exception with a message, for camera failures callers must handle.
 */
package com.melrizo.camera;

public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}
