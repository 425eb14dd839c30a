/*
 * Spans of seven, fourteen or thirty days, with the count read through getDays.
 */
package com.cyrobex.tdlink.mp.common;

public enum  DayRange {
    Seven(7),
    Foruteen(14),
    Thirdty(30);
    private final  int  days;
    private DayRange(int days){
        this.days = days;
    }

    public int getDays() {
        return days;
    }
}
