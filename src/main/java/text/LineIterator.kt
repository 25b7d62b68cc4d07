package text

/**
 * An iterator of the lines for a `CharSequence`.
 */
class LineIterator(private val input: CharSequence) : Iterator<String> {

    companion object {
        private const val UNINITIALIZED = 0
        private const val READY = 1
        private const val DONE = 2

        private const val LF = '\n'
        private const val CR = '\r'
    }

    private var state = UNINITIALIZED

    private var position = 0

    // The index in the input of first character after the line to be returned (terminator excluded).
    private var lineEnd = 0

    // Length of the terminator after the current line; negative once the last line has been found.
    private var nextDelimiterLength = 0

    override fun hasNext(): Boolean {
        if (state == DONE) return false
        if (state == READY) return true

        // The previous line had no terminator, so it was the last one returned.
        if (nextDelimiterLength < 0) {
            state = DONE
            return false
        }

        var lineEnd = input.length
        var nextDelimiterLength = -1 // no terminator: this is the last line

        // Empty input, or input ending in a terminator, still yields a final empty line: "a\n"
        // gives "a", then "".
        for (i in position until input.length) {
            val c = input[i]
            if (c == LF || c == CR) {
                lineEnd = i
                // "\r\n" counts as one terminator, and a lone "\r" also ends a line.
                if (c == CR && i + 1 < input.length && input[i + 1] == LF) {
                    nextDelimiterLength = 2 // "\r\n"
                } else
                    nextDelimiterLength = 1 // "\r" or "\n"
                break
            }
        }

        this.lineEnd = lineEnd
        this.nextDelimiterLength = nextDelimiterLength
        state = READY
        return true
    }

    override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        // Resetting makes the next hasNext() scan again from the updated position.
        state = UNINITIALIZED

        val line = input.subSequence(position, lineEnd).toString()
        // For "a\r\nb": lineEnd 1 plus length 2 puts position at 3, where "b" starts.
        position = lineEnd + nextDelimiterLength
        return line
    }
}
