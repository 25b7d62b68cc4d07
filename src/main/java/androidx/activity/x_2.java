/*
 * Subclass whose shared instance b is the fallback that w_2 returns.
 */
package androidx.activity;

import support.EdgeToEdgeKt;

public final class x_2 extends EdgeToEdgeKt {
    public static final x_2 b = new x_2();
}
