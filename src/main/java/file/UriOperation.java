/*
 * Base for operations on a Uri. The recursive flag is fixed at construction and read through
 * getRecursive, while each subclass supplies the target through getUri.
 */
package file;

import android.net.Uri;

import operations.Operation;

public abstract class UriOperation extends Operation {
    public final boolean recursive;

    public UriOperation(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean getRecursive() {
        return this.recursive;
    }

    public abstract Uri getUri();
}
