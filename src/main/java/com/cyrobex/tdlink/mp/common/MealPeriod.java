/*
 * Meal periods with codes 1 to 5, where each code is one more than its ordinal.
 */
package com.cyrobex.tdlink.mp.common;

public enum  MealPeriod {
    AC(1),
    PC(2),
    AM(3),
    PM(4),
    ALL(5);
    private final int code;
    MealPeriod(int code){
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
