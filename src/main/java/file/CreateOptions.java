/*
 * Holds the recursive flag of a create request as an immutable value. Two instances are equal
 * exactly when their flags match, and the hash code is taken from the same flag so it agrees with
 * equals.
 */
package file;

public final class CreateOptions {
    public final boolean recursive;

    public CreateOptions(boolean recursive) {
        this.recursive = recursive;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CreateOptions)) {
            return false;
        }
        return this.recursive == ((CreateOptions) obj).recursive;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.recursive);
    }

    @Override
    public final String toString() {
        return "IONFILECreateOptions(recursive=" + this.recursive + ")";
    }
}
