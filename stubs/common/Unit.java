// Stand-in for kotlin.Unit (minified name): hands on its INSTANCE.
package common;

public final class Unit {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;
}
