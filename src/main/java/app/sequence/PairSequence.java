/*
 * Sequence built from a w_2 factory and a transform function; each iterator() call creates a new
 * PairIterator bound to this sequence.
 */
package app.sequence;

import androidx.activity.w_2;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class PairSequence implements Sequence<Object> {
    public final w_2 factory;
    public final Function1<Object, Object> transform;

    public PairSequence(w_2 factory, Function1<Object, Object> transform) {
        this.factory = factory;
        this.transform = transform;
    }

    @Override // kotlin.sequences.Sequence
    public final Iterator iterator() {
        return new PairIterator(this);
    }
}
