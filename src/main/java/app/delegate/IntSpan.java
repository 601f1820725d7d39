package app.delegate;

/**
 * A range of integers from start to end, end included.
 */
public class IntSpan {
    public final int start;
    public final int end;

    public IntSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
