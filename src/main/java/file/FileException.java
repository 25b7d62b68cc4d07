/*
 * Abstract FileSystemException subtype that puts the file-level failures under one type.
 */
package file;

public abstract class FileException extends FileSystemException {
    public FileException(String str, Throwable th) {
        super(str, th);
    }
}
