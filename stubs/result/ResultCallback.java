// Stand-in for androidx.activity's ActivityResultCallback (minified name).
package result;

public interface ResultCallback {
    void onResult(Object result);
}
