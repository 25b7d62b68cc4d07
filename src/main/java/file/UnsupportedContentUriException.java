package file;

/**
 * Extends FileSystemException directly and has a fixed message with no cause.
 */
public final class UnsupportedContentUriException extends FileSystemException {
    public UnsupportedContentUriException() {
        super("The requested operation is not supported on a content:// uri", null);
    }
}
