// Stand-in for com.google.firebase.events.Event (minified name): only named.
package events;

public class Event {
}
