// Stand-in for transport-runtime's SynchronizationGuard.CriticalSection (minified name).
package guard;

public interface GuardedWork {
    Object execute();
}
