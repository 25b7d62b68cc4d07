package text

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextTest {
    private fun lines(input: String) = LineIterator(input).asSequence().toList()

    @Test
    fun parsesSplitsAndMatches() {
        assertEquals(-12L, NumberParser.parseLongOrNull("-12"))
        assertEquals(listOf("a", "b"), lines("a\nb"))
        assertTrue("softii.app".hasPrefix("softii") && "softii.app".hasSuffix(".app"))
        assertTrue("x".hasPrefix("") && "x".hasSuffix(""))
        assertFalse("softii".hasPrefix("app"))
    }

    @Test
    fun parseLongOrNullAtItsEdges() {
        assertEquals(7L, NumberParser.parseLongOrNull("+7"))
        assertEquals(Long.MAX_VALUE, NumberParser.parseLongOrNull("9223372036854775807"))
        assertEquals(Long.MIN_VALUE, NumberParser.parseLongOrNull("-9223372036854775808"))
        for (bad in listOf("", "-", "+", "9223372036854775808", "-9223372036854775809", "12a", "*1", " 1")) {
            assertNull(bad, NumberParser.parseLongOrNull(bad))
        }
    }

    @Test
    fun lineIteratorOnEachTerminator() {
        assertEquals(listOf("a", "b", "c", "d"), lines("a\r\nb\rc\nd"))
        assertEquals(listOf("a", ""), lines("a\n"))
        assertEquals(listOf("a", ""), lines("a\r\n"))
        assertEquals(listOf(""), lines(""))
        val it = LineIterator("x")
        assertEquals("x", it.next())
        assertFalse(it.hasNext())
    }
}
