/*
 * Holds five public int arrays of fixed values, with 2, 19, 3, 18 and 5 entries, and no other
 * state or behaviour.
 */
package com.cyrobex.tdlink.mp;

public final class StyleableIds {
    /**
     * The entries in each array are in ascending numeric order, and code that reads an array by
     * index depends on each entry staying at its position.
     */
    public static final int[] attrsPair = {
            0x7f040052,
            0x7f040053
    };

    public static final int[] attrsBig = {
            0x7f04003f,
            0x7f040040,
            0x7f040041,
            0x7f040042,
            0x7f040043,
            0x7f040044,
            0x7f040045,
            0x7f040046,
            0x7f040047,
            0x7f040048,
            0x7f040049,
            0x7f04004a,
            0x7f04004b,
            0x7f04004c,
            0x7f04004d,
            0x7f04004e,
            0x7f04004f,
            0x7f040050,
            0x7f040051
    };

    /**
     * Its first entry lies outside the 0x7f04 range that every other entry in this class shares.
     */
    public static final int[] attrsTriple = {
            0x01010107,
            0x7f04005f,
            0x7f040060
    };

    public static final int[] attrsLarge = {
            0x7f040000,
            0x7f040001,
            0x7f04003e,
            0x7f0400a5,
            0x7f0400a6,
            0x7f0400a8,
            0x7f0400a9,
            0x7f0400aa,
            0x7f0400ab,
            0x7f0400c0,
            0x7f0400c1,
            0x7f0400c2,
            0x7f04011a,
            0x7f04011b,
            0x7f040148,
            0x7f040171,
            0x7f040175,
            0x7f040183
    };

    public static final int[] attrsSmall = {
            0x7f04003d,
            0x7f0400be,
            0x7f0400bf,
            0x7f040156,
            0x7f040170
    };
}
