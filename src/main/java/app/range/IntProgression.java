/*
 * Holds an inclusive integer range walked by a signed step and reports whether it holds no values.
 */
package app.range;

/**
 * Integers from first to last by step.
 */
public class IntProgression {
    private final int first;
    private final int last;
    private final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.last = endInclusive;
        this.step = step;
    }

    public final int getFirst() {
        return first;
    }

    public final int getLast() {
        return last;
    }

    public boolean isEmpty() {
        // A positive step makes it empty when first exceeds last; any other step makes it empty
        // when first is below last, so 5..5 is never empty.
        return step > 0 ? first > last : first < last;
    }
}
