package file;

import text.TextDefaults;

/**
 * Abstract holder for one shared default FileSettings instance.
 */
public abstract class FileDefaults {
    public static final FileSettings DEFAULT = new FileSettings(TextDefaults.DEFAULT);
}
