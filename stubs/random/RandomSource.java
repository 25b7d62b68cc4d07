// Stand-in for kotlin.random.Random.Default (minified): hands on to it as a java.util.Random.
package random;

import kotlin.random.PlatformRandomKt;
import kotlin.random.Random;

public final class RandomSource {
    public static final RandomProvider DEFAULT = () -> PlatformRandomKt.asJavaRandom(Random.Default);
}
