/*
 * Holds four public static int arrays of attribute resource ids, named after their sizes. The
 * single-entry array takes its id from the generated R class, while the other three, with five,
 * seven and five entries, list literal values. Nothing in this class reads or changes them.
 */
package app.account;

import com.lanretro.joulebug.pbj.carebug.R;

/**
 * Being final, the class cannot be subclassed, and each array keeps its entries in the order they
 * are written.
 */
public final class StyleableIds {

    //single attr
    // ********************************************************************************************

    public static final int[] singleAttrIds = new int[] {
            R.attr.hideGoalLabels
    };

    //list attr
    // ********************************************************************************************

    public static final int[] listAttrIds = new int[] {
            2130969184,
            2130969197,
            2130969290,
            2130969291,
            2130969294
    };

    //seven attr
    // ********************************************************************************************
    
    public static final int[] sevenAttrIds = new int[] {
            2130968617,
            2130968622,
            2130968671,
            2130968806,
            2130968868,
            2130968992,
            2130969494
    };
    
    //five attr
    // ********************************************************************************************
    
    public static final int[] fiveAttrIds = new int[] {
            2130968861,
            2130968904,
            2130969363,
            2130969444,
            2130969451
    };
}
