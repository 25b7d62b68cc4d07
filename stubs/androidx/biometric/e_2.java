// Stand-in for transport-runtime's WorkScheduler (minified): schedules the upload of a transport's events.
package androidx.biometric;

import events.PersistedEvent;

public interface e_2 {
    void N(PersistedEvent event, int attemptNumber, boolean force);
}
