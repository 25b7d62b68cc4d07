// Stand-in for kotlin.collections.EmptyList (minified name): hands on Kotlin's empty list.
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyList {
    public static final List INSTANCE = CollectionsKt.emptyList();
}
