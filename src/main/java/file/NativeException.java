/*
 * Concrete FileSystemException that passes its message and cause straight to the base class.
 */
package file;

public final class NativeException extends FileSystemException {
    public NativeException(String str, Throwable th) {
        super(str, th);
    }
}
