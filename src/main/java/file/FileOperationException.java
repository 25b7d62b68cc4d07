/*
 * Fixed-message failure for an operation that only directories support.
 */
package file;

public final class FileOperationException extends FileSystemException {
    public FileOperationException() {
        super("The request operation is not supported on files, only directories", null);
    }
}
