package support;

/**
 * Marks the public constructors that stand for a private one; it is only ever passed as null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
