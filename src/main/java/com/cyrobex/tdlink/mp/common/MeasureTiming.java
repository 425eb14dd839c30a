/*
 * Times of day for a measurement, coded 1 to 9 in declaration order, so each code equals its
 * ordinal plus one.
 */
package com.cyrobex.tdlink.mp.common;

public enum  MeasureTiming {
    Morning(1),
    BeforeBreakfast(2),
    AfterBreakfast(3),
    BeforeLaunch(4),
    AfterLaunch(5),
    BeforeDinner(6),
    AfterDinner(7),
    BedTime(8),
    Midnight(9);
    private final int code;
    private  MeasureTiming(int code){
        this.code = code;
    }
    public int getCode(){
        return  code;
    }
}
