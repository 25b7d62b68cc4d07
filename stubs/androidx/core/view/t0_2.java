// Stand-in for androidx.core's ViewCompat.performReceiveContent (minified): hands on to it.
package androidx.core.view;

import widget.InputView;

public final class t0_2 {
    /** The part of the payload the view did not take, or null when it took all. */
    public static ContentInfoCompat i(InputView view, ContentInfoCompat payload) {
        return ViewCompat.performReceiveContent(view, payload);
    }
}
