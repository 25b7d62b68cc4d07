/*
 * Copies a sequence into a list, reading its iterator exactly once.
 */
package app.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.sequences.Sequence;

import lists.ListHelpers;

public abstract class SequencesKt extends SequenceBase {
    /**
     * Reads ahead to choose the result: no elements give EmptyList.INSTANCE, one gives
     * listOf(first), and with three elements a new ArrayList takes first and then the remaining
     * two.
     */
    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            return ListHelpers.listOf(first);
        }
        ArrayList list = new ArrayList();
        list.add(first);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
