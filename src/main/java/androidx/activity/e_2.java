/*
 * Runnable that acts on a fragment-package host: kind 0 refreshes the host's menu, and any other
 * kind passes the host to s_2.b.
 */
package androidx.activity;

public final class e_2 implements Runnable {
    public final int b;
    public final androidx.fragment.app.f0_2 c;

    /**
     * The host comes first in the arguments, but the kind is stored in b.
     */
    public e_2(androidx.fragment.app.f0_2 host, int kind) {
        this.b = kind;
        this.c = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.b) {
            case 0:
                this.c.invalidateMenu();
                return;
            default:
                s_2.b(this.c);
                return;
        }
    }
}
