// Stand-in for androidx.activity's ActivityResult (minified name): only named.
package result;

public final class ResultData {
}
