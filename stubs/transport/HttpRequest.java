// Stand-in for the CCT backend's HttpRequest: where a batch goes, the batch, and the optional API key.
package transport;

import java.net.URL;

import payload.RequestPayload;

public final class HttpRequest {
    public final URL url;
    public final RequestPayload body;
    public final String apiKey;

    public HttpRequest(URL url, RequestPayload body, String apiKey) {
        this.url = url;
        this.body = body;
        this.apiKey = apiKey;
    }
}
