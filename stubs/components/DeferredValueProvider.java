// Stand-in for firebase-components' OptionalProvider (minified): a provider whose delegate is set later, once.
package components;

import com.google.firebase.inject.Deferred.DeferredHandler;
import com.google.firebase.inject.Provider;

public class DeferredValueProvider implements Provider<Object> {
    public static final Provider<Object> EMPTY = () -> null;

    public volatile Provider<Object> delegate = EMPTY;
    public DeferredHandler<Object> pendingHandler;

    @Override
    public Object get() {
        return delegate.get();
    }
}
