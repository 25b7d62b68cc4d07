// Stand-in for the CCT backend's LogResponse: reads nextRequestWaitMillis from the JSON answer.
package payload;

import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads nextRequestWaitMillis from the top-level JSON object, skipping every other field before
 * it.
 */
public final class ResponseParser {
    public final long value;

    private ResponseParser(long value) {
        this.value = value;
    }

    public static ResponseParser parse(BufferedReader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        json.beginObject();
        while (json.hasNext()) {
            if (json.nextName().equals("nextRequestWaitMillis")) {
                return new ResponseParser(json.nextLong());
            }
            json.skipValue();
        }
        throw new IOException("Response is missing nextRequestWaitMillis field.");
    }
}
