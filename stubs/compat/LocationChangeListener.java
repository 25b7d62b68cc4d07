// Stand-in for androidx.core's LocationListenerCompat (minified name): hands on to it.
package compat;

import androidx.core.location.LocationListenerCompat;

public interface LocationChangeListener extends LocationListenerCompat {
}
