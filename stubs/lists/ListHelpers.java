// Stand-in for kotlin.collections.CollectionsKt (minified name): hands listOf on to it.
package lists;

import java.util.List;

import kotlin.collections.CollectionsKt;

public class ListHelpers {
    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }
}
