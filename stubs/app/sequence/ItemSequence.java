// Stand-in for kotlin.sequences.Sequence (minified name): hands on to it.
package app.sequence;

import kotlin.sequences.Sequence;

public interface ItemSequence extends Sequence<Object> {
}
