/*
 * Holds three fixed attribute resource ids, assigned once in the static initializer.
 */
package app.resources;

public final class ResourceIds {
    public static final int attrFirst;
    public static final int attrSecond;
    public static final int attrThird;

    static {
        attrFirst = 2130968621;
        attrSecond = 2130969149;
        attrThird = 2130969382;
    }
}
