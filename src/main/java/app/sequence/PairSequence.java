package app.sequence;

import androidx.activity.w_2;

import java.util.Iterator;

public final class PairSequence implements ItemSequence {
    public final w_2 factory;
    public final SequenceTransform transform;

    public PairSequence(w_2 factory, SequenceTransform transform) {
        this.factory = factory;
        this.transform = transform;
    }

    @Override // app.sequence.ItemSequence
    public final Iterator iterator() {
        // Each call builds a fresh PairIterator over this sequence, so iteration can restart.
        return new PairIterator(this);
    }
}
