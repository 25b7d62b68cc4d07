// Stand-in for kotlin.text.CharsKt (minified name): hands checkRadix on to it.
package numbers;

import kotlin.text.CharsKt;

public final class NumberUtils {
    public static int checkRadix(int radix) {
        return CharsKt.checkRadix(radix);
    }
}
