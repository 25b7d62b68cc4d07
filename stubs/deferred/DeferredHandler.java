// Stand-in for com.google.firebase.inject.Deferred.DeferredHandler (minified name): the callback
// that k_2 hands a provider once it is set.
package deferred;

public interface DeferredHandler {
    void handle(inject.Provider provider);
}
