// Stand-in for androidx.core's MenuProvider (minified name): hands on to it.
package androidx.core.view;

public interface q_2 extends MenuProvider {
}
