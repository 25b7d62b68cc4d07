/*
 * Concrete FileException that passes its message and cause straight to the base class.
 */
package file;

public final class StorageException extends FileException {
    public StorageException(String str, Throwable th) {
        super(str, th);
    }
}
