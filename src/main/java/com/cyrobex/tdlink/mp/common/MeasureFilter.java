/*
 * Four plain filter constants, All, Gen, AC and PC, with no attached values.
 */
package com.cyrobex.tdlink.mp.common;

public enum  MeasureFilter {
    All,
    Gen,
    AC,
    PC
}
