// Stand-in for transport-runtime's ClientMetrics: the dropped-event counts by log source and reason.
package metrics;

import java.util.Map;

public final class ClientMetrics {
    // The count a log source's reason starts from.
    public static final int INITIAL_VALUE = 0;

    public final String appNamespace;
    public final Map<String, Map<Integer, Long>> droppedEvents;

    public ClientMetrics(String appNamespace, Map<String, Map<Integer, Long>> droppedEvents) {
        this.appNamespace = appNamespace;
        this.droppedEvents = droppedEvents;
    }
}
