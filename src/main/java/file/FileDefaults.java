/*
 * Supplies the default FileSettings, which use the UTF-8 charset.
 */
package file;

import kotlin.text.Charsets;

public abstract class FileDefaults {
    public static final FileSettings DEFAULT = new FileSettings(Charsets.UTF_8);
}
