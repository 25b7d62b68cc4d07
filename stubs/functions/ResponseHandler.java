// Stand-in for kotlin.jvm.functions.Function1 (minified name): a handler is a Kotlin (Any) -> Any.
package functions;

import kotlin.jvm.functions.Function1;

public interface ResponseHandler extends Function1<Object, Object> {
}
