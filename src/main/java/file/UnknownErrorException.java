/*
 * Fixed-message failure that passes null as the superclass cause. It keeps the given throwable in
 * its own field instead, and getCause returns that field.
 */
package file;

public final class UnknownErrorException extends FileSystemException {
    public final Throwable cause;

    public UnknownErrorException(Throwable th) {
        super("An unknown error occurred.", null);
        this.cause = th;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }
}
