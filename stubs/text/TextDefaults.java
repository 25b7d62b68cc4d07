// Stand-in for the file library's default encoding (minified): Kotlin's UTF-8 charset.
package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class TextDefaults {
    public static final Charset DEFAULT = Charsets.UTF_8;
}
