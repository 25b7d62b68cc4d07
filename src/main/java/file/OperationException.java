/*
 * Concrete FileException that passes its message and cause straight to the base class.
 */
package file;

public final class OperationException extends FileException {
    public OperationException(String str, Throwable th) {
        super(str, th);
    }
}
