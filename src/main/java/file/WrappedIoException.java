/*
 * Concrete FileException that passes its message and cause straight to the base class.
 */
package file;

public final class WrappedIoException extends FileException {
    public WrappedIoException(String str, Throwable th) {
        super(str, th);
    }
}
