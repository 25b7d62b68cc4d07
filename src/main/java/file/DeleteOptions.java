/*
 * Holds the recursive flag of a delete request as an immutable value. Two instances are equal
 * exactly when their flags match, and the hash code is taken from the same flag so it agrees with
 * equals.
 */
package file;

public final class DeleteOptions {

    public final boolean recursive;

    public DeleteOptions(boolean recursive) {
        this.recursive = recursive;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeleteOptions)) {
            return false;
        }
        return this.recursive == ((DeleteOptions) obj).recursive;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.recursive);
    }

    @Override
    public final String toString() {
        return "IONFILEDeleteOptions(recursive=" + this.recursive + ")";
    }
}
