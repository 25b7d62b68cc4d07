// Stand-in for firebase-encoders-json's JsonDataEncoderBuilder (minified): encoders by class, the fallback, nulls left out or not.
package json;

import java.util.Map;
import java.util.function.Function;

public final class EncoderConfig {
    // An object encoder gives an object's named fields; a value encoder gives its value as a string.
    public final Map<Class<?>, Function<Object, Map<String, ?>>> objectEncoders;
    public final Map<Class<?>, Function<Object, String>> valueEncoders;
    public final Function<Object, Map<String, ?>> fallbackEncoder;
    public final boolean ignoreNulls;

    public EncoderConfig(Map<Class<?>, Function<Object, Map<String, ?>>> objectEncoders, Map<Class<?>, Function<Object, String>> valueEncoders, Function<Object, Map<String, ?>> fallbackEncoder, boolean ignoreNulls) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }
}
