// Stand-in for androidx.savedstate's SavedStateRegistry.SavedStateProvider (minified name): hands on to it.
package state;

import androidx.savedstate.SavedStateRegistry;

public interface BundleProvider extends SavedStateRegistry.SavedStateProvider {
}
