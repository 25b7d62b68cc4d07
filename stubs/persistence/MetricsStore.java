// Stand-in for transport-runtime's ClientHealthMetricsStore (minified name): only named.
package persistence;

public interface MetricsStore {
}
