/*
 * Holds two public constant arrays of integer ids and nothing else. final fixes only the array
 * references, not the values in them.
 */
package com.welmevan.babyfunny.collections;

public final class StyleableIds {
    public static final int[] styleableAttrIds = {
            2130968623,
            2130968625,
            2130968653,
            2130968654,
            2130968656,
            2130969101,
            2130969102,
            2130969242
    };
    public static final int[] otherAttrIds = {
            2130969214,
            2130969215,
            2130969216,
            2130969217,
            2130969218,
            2130969219,
            2130969220
    };
}
