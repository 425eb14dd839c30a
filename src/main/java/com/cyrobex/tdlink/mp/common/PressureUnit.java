/*
 * The two pressure units, mmHg and kPa, as plain constants.
 */
package com.cyrobex.tdlink.mp.common;

public enum  PressureUnit {
    mmHg,
    Kpa
}
