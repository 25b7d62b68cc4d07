/*
 * Lifecycle observer in which the kind code picks one of two reactions, each reading two stored
 * objects whose types must fit that kind. Kind 0 waits for ON_CREATE and then sets up an f0_2
 * component from an s_2 helper. Any other kind removes a menu provider from its o_2 host on
 * ON_DESTROY. k_2 kind 0 is where a kind 0 observer gets registered on a host's lifecycle.
 */
package androidx.activity;

import androidx.core.view.MenuProvider;
import androidx.core.view.o_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class g_2 implements LifecycleEventObserver {
    public final int b;
    public final Object c;
    public final Object d;

    public g_2(int i, Object obj, Object obj2) {
        this.b = i;
        this.c = obj;
        this.d = obj2;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event lifeCycleEvent) {
        switch (this.b) {
            case 0:
                f0_2 component = (f0_2) this.c;
                s_2 helper = (s_2) this.d;
                if (lifeCycleEvent == Lifecycle.Event.ON_CREATE) {
                    // e is assigned from the helper before d is called with g; events other than
                    // ON_CREATE leave the component untouched.
                    component.e = l_2.a(helper);
                    component.d(component.g);
                    return;
                }
                return;
            default:
                o_2 host = (o_2) this.c;
                MenuProvider provider = (MenuProvider) this.d;
                if (lifeCycleEvent == Lifecycle.Event.ON_DESTROY) {
                    host.b(provider);
                    return;
                } else {
                    host.getClass();
                    return;
                }
        }
    }
}
