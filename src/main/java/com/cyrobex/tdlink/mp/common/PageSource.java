/*
 * Five plain constants, Back, Tab, Register, TabTouch and Child, with no attached values.
 */
package com.cyrobex.tdlink.mp.common;

public enum PageSource {
    Back,
    Tab,
    Register,
    TabTouch,
    Child
}
