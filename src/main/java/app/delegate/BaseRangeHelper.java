package app.delegate;

/**
 * Integer range arithmetic: bounds, clamping, and building pairs and spans.
 */
public class BaseRangeHelper {

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    /**
     * The value limited to [lower, upper]; e.g. clamp(12, 0, 10) is 10.
     */
    public static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    public static IntPair newPair(int a, int b) {
        return new IntPair(a, b);
    }

    /**
     * Both values moved by offset; e.g. (2, 5) with offset 3 gives (5, 8).
     */
    public static IntPair withOffset(IntPair pair, int offset) {
        return new IntPair(pair.first + offset, pair.second + offset);
    }

    /**
     * The span between the two ends, whichever order they come in.
     */
    public static IntSpan newRange(int start, int end) {
        return new IntSpan(Math.min(start, end), Math.max(start, end));
    }
}
