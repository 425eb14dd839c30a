/*
 * Mutable settings holder for a weight, mode, interval, model text, version text and a raw byte
 * array. weight is public, so it can be read or written directly as well as through its accessors.
 * setData keeps the caller's array reference, so later changes to that array show through getData.
 */
package com.cyrobex.tdlink.mp.entity;

public class ConfigInfo {
    public float weight;
    private int mode;
    private int interval;

    private String model;
    private String version;

    private byte[] data;
    public byte[] getData() {
        return data;
    }

    public float getWeight() {
        return weight;
    }

    public int getInterval() {
        return interval;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public int getMode() {
        return mode;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
