/*
 * Fixed-message failure for a copy or rename between a file and a directory.
 */
package file;

public final class InvalidCopyRenameException extends FileException {
    public InvalidCopyRenameException() {
        super("Copy and rename is only allowed either between files or between directories", null);
    }
}
