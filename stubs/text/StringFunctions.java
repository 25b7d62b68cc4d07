// Stand-in for a kotlin.text StringsKt facade part (minified name): only named.
package text;

public class StringFunctions {
}
