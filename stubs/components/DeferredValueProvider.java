// Stand-in for firebase-components' OptionalProvider (minified): a provider whose delegate is set later, once.
package components;

import deferred.DeferredHandler;

import inject.Provider;

public class DeferredValueProvider implements Provider {
    public static final Provider EMPTY = () -> null;

    public volatile Provider delegate = EMPTY;
    public DeferredHandler pendingHandler;

    @Override
    public Object get() {
        return delegate.get();
    }
}
