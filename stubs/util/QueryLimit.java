// Stand-in for a minified row limit: how many rows a query may return.
package util;

public final class QueryLimit {
    public final int value;

    public QueryLimit(int value) {
        this.value = value;
    }
}
