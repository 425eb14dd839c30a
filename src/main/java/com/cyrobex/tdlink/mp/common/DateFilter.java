/*
 * Date ranges for filtering, each carrying its length in days; ALL carries 0 rather than a span.
 */
package com.cyrobex.tdlink.mp.common;

public enum DateFilter {
    ALL(0),
    SEVENDays(7),
    FOURTEENDays(14),
    THIRTYDays(30),
    NINETYDays(90);

    private int days;
    DateFilter(int days){
        this.days = days;
    }
    public int getDays(){
        return  days;
    }

}
