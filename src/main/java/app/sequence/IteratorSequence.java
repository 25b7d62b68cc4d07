/*
 * Sequence over one supplied iterator; every iterator() call returns that same object, so the
 * sequence can be walked only once.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class IteratorSequence implements Sequence<Object> {
    public final Iterator iterator;

    public IteratorSequence(Iterator it) {
        this.iterator = it;
    }

    @Override // kotlin.sequences.Sequence
    public final Iterator iterator() {
        return this.iterator;
    }
}
