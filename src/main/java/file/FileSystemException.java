/*
 * Root checked exception of the file errors, keeping a message and a cause.
 */
package file;

public abstract class FileSystemException extends Exception {
    public FileSystemException(String str, Throwable th) {
        super(str, th);
    }
}
