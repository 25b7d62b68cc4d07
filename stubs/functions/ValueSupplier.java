// Stand-in for kotlin.jvm.functions.Function0 (minified name): a supplier is a Kotlin () -> Any.
package functions;

import kotlin.jvm.functions.Function0;

public interface ValueSupplier extends Function0<Object> {
}
