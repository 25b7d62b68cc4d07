// Stand-in for the (service, characteristic) pair bluetooth-le keeps for a notification (minified name).
package pending;

import java.util.UUID;

public final class PendingResult {
    public final UUID service;
    public final UUID characteristic;

    public PendingResult(UUID service, UUID characteristic) {
        this.service = service;
        this.characteristic = characteristic;
    }
}
