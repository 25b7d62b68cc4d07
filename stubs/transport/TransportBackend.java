// Stand-in for transport's CctTransportBackend as the minified send reads it: its read timeout and encoders.
package transport;

import compat.ContentHolder;

public final class TransportBackend {
    public final ContentHolder encoderHolder;
    public final int readTimeout;

    public TransportBackend(ContentHolder encoderHolder, int readTimeout) {
        this.encoderHolder = encoderHolder;
        this.readTimeout = readTimeout;
    }
}
