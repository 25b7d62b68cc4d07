// Stand-in for com.google.firebase.inject.Provider (minified name).
package inject;

public interface Provider {
    Object get();
}
