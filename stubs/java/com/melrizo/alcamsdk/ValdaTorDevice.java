// Stand-in for the fingerprint sensor's USB transport (a device that can't be had here): a plain
// device with a 64 KB EEPROM (erased to 0xFF), firmware bytes, a frame source, a touch status, LEDs
// and sensor registers. Each USB device name has one such device; hardware(name) gives it to whoever
// plays the user (a finger on the platen, EEPROM contents).
package com.melrizo.alcamsdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ValdaTor.Driver.SGLog;

public class ValdaTorDevice {

    /** The state of one attached sensor. */
    public static class Hardware {
        public final byte[] eeprom = new byte[0x10000];
        public final byte[] firmware = new byte[9216];
        public final Map<Integer, Byte> registers = new HashMap<>();
        /** What the sensor sees under a finger; null gives ridges of period 8. */
        public byte[] fingerFrame;
        public boolean fingerOn;
        public boolean ledOn;
        public boolean streaming;
        public byte autoPower;
        public int resets;

        Hardware() {
            Arrays.fill(eeprom, (byte) 0xFF);
            for (int i = 0; i < firmware.length; i++)
                firmware[i] = (byte) (i * 31 + 7);
        }

        /** A platen frame: the finger's frame (ridges by default) under a finger, an even bright field without one. */
        void frame(byte[] buffer) {
            for (int i = 0; i < buffer.length; i++)
                buffer[i] = (byte) (!fingerOn ? 200 : fingerFrame != null ? fingerFrame[i % fingerFrame.length] : (i / 4) % 2 == 0 ? 60 : 180);
        }
    }

    private static final Map<String, Hardware> attached = new HashMap<>();

    public static synchronized Hardware hardware(String deviceName) {
        return attached.computeIfAbsent(deviceName, name -> new Hardware());
    }

    private final Hardware hw;
    private boolean opened;

    public ValdaTorDevice(UsbDevice device, Context context, SGLog log) {
        hw = hardware(device.getDeviceName());
    }

    public void openCamera(boolean streamMode) {
        opened = true;
        hw.streaming = streamMode;
    }

    public boolean isOpened() {
        return opened;
    }

    public void closeUSB() {
        opened = false;
        hw.streaming = false;
    }

    public boolean EEPROMRead(short address, short length, byte[] data) {
        int start = address & 0xFFFF, len = length & 0xFFFF;
        if (!opened || start + len > hw.eeprom.length || data.length < len)
            return false;
        System.arraycopy(hw.eeprom, start, data, 0, len);
        return true;
    }

    public boolean EEPROMWrite(short address, short length, byte[] data) {
        int start = address & 0xFFFF, len = length & 0xFFFF;
        if (!opened || start + len > hw.eeprom.length || data.length < len)
            return false;
        System.arraycopy(data, 0, hw.eeprom, start, len);
        return true;
    }

    public boolean ReadFirmware(byte[] buffer) {
        if (!opened)
            return false;
        System.arraycopy(hw.firmware, 0, buffer, 0, Math.min(buffer.length, hw.firmware.length));
        return true;
    }

    public boolean ReadFrame(byte[] buffer) {
        if (!opened)
            return false;
        hw.frame(buffer);
        return true;
    }

    /** 0: a finger is on the platen; 1: none. */
    public boolean TouchStatusRead(byte[] status) {
        if (!opened)
            return false;
        status[0] = (byte) (hw.fingerOn ? 0 : 1);
        return true;
    }

    public void LedOn() {
        hw.ledOn = true;
    }

    public void LedOff() {
        hw.ledOn = false;
    }

    /** The image sensor's registers have 8-bit addresses. */
    public boolean SetSensorRegister(short address, short length, byte[] value) {
        if (!opened)
            return false;
        for (int i = 0; i < (length & 0xFFFF); i++)
            hw.registers.put((address + i) & 0xFF, value[i]);
        return true;
    }

    public boolean SetSensorResetInit() {
        if (!opened)
            return false;
        hw.registers.clear();
        hw.resets++;
        return true;
    }

    public boolean SetAutoPower(byte on) {
        if (!opened)
            return false;
        hw.autoPower = on;
        return true;
    }

    public boolean CaptureStartStreamMode() {
        if (!opened)
            return false;
        hw.streaming = true;
        return true;
    }

    public boolean CaptureStop() {
        if (!opened)
            return false;
        hw.streaming = false;
        return true;
    }
}
