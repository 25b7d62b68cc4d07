// Stand-in for firebase-encoders-json's JsonValueObjectEncoderContext: writes a value as JSON through the encoders.
package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

/**
 * Writes a value to out as JSON, recursing through collections and the field maps that encoders
 * return.
 */
public final class StreamEncoder {
    public final Writer out;
    private final JsonWriter json;
    private final Map<Class<?>, Function<Object, Map<String, ?>>> objectEncoders;
    private final Map<Class<?>, Function<Object, String>> valueEncoders;
    private final Function<Object, Map<String, ?>> fallbackEncoder;
    private final boolean ignoreNulls;

    public StreamEncoder(Writer out, Map<Class<?>, Function<Object, Map<String, ?>>> objectEncoders, Map<Class<?>, Function<Object, String>> valueEncoders, Function<Object, Map<String, ?>> fallbackEncoder, boolean ignoreNulls) {
        this.out = out;
        this.json = new JsonWriter(out);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }

    public StreamEncoder add(Object value) throws IOException {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof CharSequence) {
            json.value(value.toString());
        } else if (value instanceof Collection) {
            json.beginArray();
            for (Object item : (Collection<?>) value) {
                add(item);
            }
            json.endArray();
        } else if (valueEncoders.containsKey(value.getClass())) {
            json.value(valueEncoders.get(value.getClass()).apply(value));
        } else {
            // Objects with no encoder of their own go to the fallback, which may throw EncodingException.
            Map<String, ?> fields = objectEncoders.getOrDefault(value.getClass(), fallbackEncoder).apply(value);
            json.beginObject();
            for (Map.Entry<String, ?> field : fields.entrySet()) {
                if (field.getValue() != null || !ignoreNulls) {
                    json.name(field.getKey());
                    add(field.getValue());
                }
            }
            json.endObject();
        }
        return this;
    }

    public void finish() throws IOException {
        json.flush();
    }
}
