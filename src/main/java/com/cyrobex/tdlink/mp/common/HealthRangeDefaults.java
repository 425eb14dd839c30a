/*
 * Default target limits and other fallback numbers, kept as boxed Integer and Float constants;
 * AppConstants writes several of them into its settings SQL.
 */
package com.cyrobex.tdlink.mp.common;

public class HealthRangeDefaults {
    // Default target ranges
    public final static Integer acTargetLow = 70;
    public final static Integer acTargetHigh = 100;
    /**
     * Static fields initialize in textual order, so this field and the ones below can copy earlier
     * values. pcTargetLow and genTargetLow both end up 70, and genTargetHigh ends up 100. Moving
     * one of these lines above its source will not compile.
     */
    public final static Integer pcTargetLow = acTargetLow;
    public final static Integer pcTargetHigh = 140;
    public final static Integer genTargetLow = pcTargetLow;
    public final static Integer genTargetHigh = acTargetHigh;
    public final static Integer sysTargetLow = 90;
    public final static Integer sysTargetHigh = 119;
    public final static Integer diaTargetLow = 60;
    public final static Integer diaTargetHigh = 79;
    public final static Integer sysTargetLowDefault = sysTargetLow;
    public final static Float defaultTemperatureLow = 36.0f;
    public final static Float defaultTemperatureHigh = 37.5f;

    public final static Integer defaultBirthYear = 1971;
    public final static Integer defaultIntZero = 0;
    public final static Integer defaultIntOne = 1;
    public final static Float defaultFloatOne = 1f;

}
