// Stand-in for com.google.firebase.events.EventHandler (minified name).
package dispatch;

import events.Event;

public interface Dispatcher {
    void handle(Event event);
}
