// Stand-in for the SuperAwesome SDK's SAUtils, written for this project's tests and example.
package tv.superawesome.lib.sautils;

import java.util.Random;

public final class SAUtils {

    private static final Random random = new Random();

    private SAUtils() {
    }

    // Both bounds are included.
    public static int randomNumberBetween(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
