/*
 * Wraps an f0_2 as a no-argument function in which the kind code picks which of its methods runs;
 * invoke returns Unit for every kind.
 */
package androidx.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class a0_2 implements Function0<Object> {
    public final int b;
    public final f0_2 c;

    public a0_2(f0_2 component, int i) {
        this.b = i;
        this.c = component;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.b) {
            case 0:
                this.c.c();
                return Unit.INSTANCE;
            case 1:
                this.c.b();
                return Unit.INSTANCE;
            // Any kind other than 1, including 0, calls c(); only kind 1 calls b().
            default:
                this.c.c();
                return Unit.INSTANCE;
        }
    }
}
