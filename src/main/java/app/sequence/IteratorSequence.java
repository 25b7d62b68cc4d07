package app.sequence;

import java.util.Iterator;

public final class IteratorSequence implements ItemSequence {
    public final Iterator iterator;

    public IteratorSequence(Iterator it) {
        this.iterator = it;
    }

    @Override // app.sequence.ItemSequence
    public final Iterator iterator() {
        // Every call returns the same iterator, so elements are seen only on the first traversal.
        return this.iterator;
    }
}
