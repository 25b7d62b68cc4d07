/*
 * Extension aliases that delegate to the standard startsWith and endsWith.
 */
package text

fun String.hasPrefix(prefix: String): Boolean = startsWith(prefix)

fun String.hasSuffix(suffix: String): Boolean = endsWith(suffix)
