// Stand-in for transport-runtime's EventStore interface (minified name): only named.
package persistence;

public interface EventRepository {
}
