// Stand-in for kotlin.random's platform Random (minified): the java.util.Random it draws from.
package random;

import java.util.Random;

public interface RandomProvider {
    Random getRandom();
}
