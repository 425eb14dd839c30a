/*
 * The two temperature units, Celsius and Fahrenheit, with no conversion attached.
 */
package com.cyrobex.tdlink.mp.common;

public enum  TemperatureUnit {
    Celsius,
    Fahrenheit
}
