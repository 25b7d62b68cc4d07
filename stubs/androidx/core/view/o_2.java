// Stand-in for androidx.core's MenuHostHelper (minified): hands on to the real one.
package androidx.core.view;

public class o_2 extends MenuHostHelper {
    public o_2(Runnable onInvalidateMenu) {
        super(onInvalidateMenu);
    }

    public void b(MenuProvider provider) {
        removeMenuProvider(provider);
    }
}
