/*
 * Fixed pair of ints; BaseRangeHelper.withOffset returns a new pair instead of changing one.
 */
package app.delegate;

/**
 * Two integers kept together.
 */
public class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
