// Stand-in for play-services' LocationCallback (minified name): hands on to it.
package callbacks;

import com.google.android.gms.location.LocationCallback;

public abstract class LocationUpdatesCallback extends LocationCallback {
}
