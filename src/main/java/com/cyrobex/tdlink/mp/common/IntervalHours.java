/*
 * Intervals of half an hour, one hour or two hours, stored as float hours so that the half hour
 * fits.
 */
package com.cyrobex.tdlink.mp.common;

public enum IntervalHours {
    HalfHour(0.5f),
    OneHour(1f),
    TwoHours(2f);
    private final float hours;
    IntervalHours(float hours) {
        this.hours = hours;
    }
    public float getHours() {
        return hours;
    }
}
