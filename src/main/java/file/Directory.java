/*
 * Marks an entry as a directory through the shared INSTANCE. Any Directory equals any other, and
 * hashCode returns a constant, so equal objects always hash alike.
 */
package file;

import types.EntryType;

public final class Directory extends EntryType {

    public static final Directory INSTANCE = new Directory();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Directory)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1673249540;
    }

    @Override
    public final String toString() {
        return "Directory";
    }
}
