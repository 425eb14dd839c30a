/*
 * Three horizontal alignments, left, center and right, as plain constants.
 */
package com.cyrobex.tdlink.mp.common;

public enum TextAlignment {
    Left,
    Center,
    Right
}
