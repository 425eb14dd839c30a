/*
 * Mutable holder describing a device: a length, a result code, an address, a serial, a name and a
 * byte payload. Each field's setter stores its value as given, with no checks. setPayload keeps
 * the caller's array, so getPayload returns that same array. Unset ints read 0 and unset
 * references read null.
 */
package com.cyrobex.tdlink.mp.entity;

public class DeviceInfo {
    private int length;
    private int resultCode;
    private String address;
    private String serial;
    private String deviceName;
    private byte[] payload;

    public int getLength() {
        return length;
    }

    public String getAddress() {
        return address;
    }

    public String getSerial() {
        return serial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPadding(int padding) {

    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
