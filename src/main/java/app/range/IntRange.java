/*
 * A closed integer range with step 1, built on IntProgression. Any range whose first value is
 * greater than its last counts as empty. All empty ranges are equal to each other and hash to -1,
 * whatever their bounds. Non-empty ranges compare and hash by first and last.
 */
package app.range;

import support.ConstructorMarker;

public final class IntRange extends IntProgression {
    public static final IntRange.Companion Companion = new IntRange.Companion((ConstructorMarker) null);
    /**
     * The range 1..0 is the shared empty range returned by emptyRange and Companion.getEmpty.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final IntRange emptyRange() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntRange) {
            // When both ranges are empty the bound check is skipped, so 5..2 equals 1..0. When
            // either is non-empty the bounds must match.
            if (!isEmpty() || !((IntRange) o).isEmpty()) {
                IntRange other = (IntRange) o;
                if (getFirst() != other.getFirst() || getLast() != other.getLast()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean contains(int value) {
        // For an empty range no value satisfies both tests, so the result is always false.
        return getFirst() <= value && value <= getLast();
    }

    public Integer getEndInclusive() {
        return Integer.valueOf(getLast());
    }

    public Integer getStartInclusive() {
        return Integer.valueOf(getFirst());
    }

    @Override
    public int hashCode() {
        // For example, 2..5 hashes to 2*31+5 = 67.
        return isEmpty()
                ? -1
                : getFirst() * 31 + getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }

        public final IntRange getEmpty() {
            return IntRange.emptyRange();
        }
    }
}
