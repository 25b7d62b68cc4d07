// Stand-in for the next-value function of kotlin's generateSequence (minified name): a Kotlin (Any) -> Any?.
package app.sequence;

import kotlin.jvm.functions.Function1;

public interface SequenceTransform extends Function1<Object, Object> {
}
