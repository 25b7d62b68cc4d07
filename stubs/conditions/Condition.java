// Stand-in for core-splashscreen's SplashScreen.KeepOnScreenCondition (minified name).
package conditions;

public interface Condition {
    boolean shouldKeep();
}
