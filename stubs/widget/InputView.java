// Stand-in for the editor View an IME commits content to (minified name): a plain View.
package widget;

import android.content.Context;
import android.view.View;

public class InputView extends View {
    public InputView(Context context) {
        super(context);
    }
}
