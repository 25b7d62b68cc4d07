package app.sequence

import androidx.activity.w_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SequencesTest {
    @Test
    fun toListOfIteratorAndPairSequences() {
        assertEquals(listOf("a", "b", "c"), SequencesKt.toList(IteratorSequence(listOf("a", "b", "c").iterator())))
        // w_2(1) makes a discovery id; the transform makes its length, then ends the sequence.
        val lengths = PairSequence(w_2(1), SequenceTransform { (it as? String)?.length })
        val ids = SequencesKt.toList(lengths)
        assertTrue(ids[0] as String, (ids[0] as String).startsWith("discovery-"))
        assertEquals(listOf((ids[0] as String).length), ids.drop(1))
    }

    @Test
    fun toListOnNoneOneAndMany() {
        assertSame(emptyList<Any>(), SequencesKt.toList(IteratorSequence(emptyList<Any>().iterator())))
        val one = SequencesKt.toList(IteratorSequence(listOf(1).iterator()))
        assertEquals(listOf(1), one)
        assertEquals("SingletonList", one.javaClass.simpleName)
        val many = SequencesKt.toList(IteratorSequence((1..5).iterator()))
        assertEquals(listOf(1, 2, 3, 4, 5), many)
        assertEquals(ArrayList::class.java, many.javaClass)
    }

    @Test
    fun pairSequenceRestartsWhereIteratorSequenceDoesNot() {
        val once = IteratorSequence(listOf(1, 2).iterator())
        assertEquals(listOf(1, 2), SequencesKt.toList(once))
        assertEquals(emptyList<Any>(), SequencesKt.toList(once))
        val fresh = PairSequence(w_2(1), SequenceTransform { null })
        val first = SequencesKt.toList(fresh)
        val second = SequencesKt.toList(fresh)
        assertEquals(1, first.size)
        assertEquals(1, second.size)
        assertNotEquals(first, second)
    }
}
