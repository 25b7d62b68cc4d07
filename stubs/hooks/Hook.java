// Stand-in for com.google.firebase.components.ComponentFactory (minified name).
package hooks;

import com.google.firebase.messaging.v_2;

public interface Hook {
    Object create(v_2 container);
}
