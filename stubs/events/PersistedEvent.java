// Stand-in for transport-runtime's TransportContext as the event store hands it out: the transport of stored events.
package events;

public final class PersistedEvent {
    public final String transportName;

    public PersistedEvent(String transportName) {
        this.transportName = transportName;
    }
}
