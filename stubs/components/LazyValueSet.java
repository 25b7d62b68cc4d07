// Stand-in for firebase-components' LazySet (minified): providers queue in pending until values exists.
package components;

import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LazyValueSet {
    public volatile Set<Object> values;
    public final Set<Provider<?>> pending = ConcurrentHashMap.newKeySet();
}
