/*
 * Re-exposes BaseRangeHelper's static min, max, clamp and pair and range factories through a final
 * class; each method passes its arguments on unchanged and returns the result.
 */
package app.delegate;

public final class RangeHelper extends BaseRangeHelper {

    public static int min(int a, int b) { return BaseRangeHelper.min(a, b); }
    public static int max(int a, int b) { return BaseRangeHelper.max(a, b); }
    public static int clamp(int value, int lower, int upper) { return BaseRangeHelper.clamp(value, lower, upper); }
    public static IntPair newPair(int a, int b) { return BaseRangeHelper.newPair(a, b); }
    public static IntPair withOffset(IntPair pair, int offset) { return BaseRangeHelper.withOffset(pair, offset); }
    public static IntSpan newRange(int start, int end) { return BaseRangeHelper.newRange(start, end); }
}
