// Stand-in for transport-runtime's Uploader as the minified code reads it: the store whose metrics it uploads.
package upload;

import persistence.MetricsStore;

public final class Uploader {
    public final MetricsStore metricsStore;

    public Uploader(MetricsStore metricsStore) {
        this.metricsStore = metricsStore;
    }
}
