/*
 * The two glucose units, mg/dL and mmol/L, as plain constants with no values.
 */
package com.cyrobex.tdlink.mp.common;

public enum GlucoseUnit {
    mgdL,
    mmolL
}
