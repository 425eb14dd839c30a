/*
 * Names the three readings of a blood pressure measurement: Sys, Dia and Pulse.
 */
package com.cyrobex.tdlink.mp.common;

public enum BloodPressureType {
    Sys,
    Dia,
    Pulse,
}
