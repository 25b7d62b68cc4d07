/*
 * Fixed-message failure for an operation that a directory does not support.
 */
package file;

public final class DirectoryOperationException extends FileSystemException {
    public DirectoryOperationException() {
        super("The request operation is not supported on a directory", null);
    }
}
