/*
 * Fixed-message failure for when a copy or rename target's parent directory is absent.
 */
package file;

public final class DestinationParentMissingException extends FileException {
    public DestinationParentMissingException() {
        super("Unable to copy/rename because the destination's parent directory does not exist", null);
    }
}
