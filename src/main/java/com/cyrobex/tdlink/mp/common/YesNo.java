/*
 * A yes/no choice with numeric values, Not as 0 and YES as 1, each matching its ordinal.
 */
package com.cyrobex.tdlink.mp.common;

public enum  YesNo {
    Not(0),
    YES(1);

    private final  int value;
    YesNo(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
