/*
 * The two weight units, kilograms and pounds, as plain constants.
 */
package com.cyrobex.tdlink.mp.common;

public enum WeightUnit {
    kg,
    lb
}
