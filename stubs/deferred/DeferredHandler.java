// Stand-in for com.google.firebase.inject.Deferred.DeferredHandler (minified name): only named.
package deferred;

public interface DeferredHandler {
}
