/*
 * Maps the numeric feeling ids 1 to 27 to display labels in a read-only map filled once in a
 * static initializer, so every caller shares the same instance.
 */
package co.alrorio.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Feelings {
    public static final Map<Integer, String> LIST;
    static {
        LIST = createMap();
    }

    private static Map<Integer, String> createMap() {
        Map<Integer, String> result = new HashMap<>();
        result.put(1, "Delighted");
        result.put(2, "Determined");
        result.put(3, "Entertained");
        result.put(4, "Excited");
        result.put(5, "Hopeful");
        result.put(6, "Loved");
        result.put(7, "Motivated");
        result.put(8, "Optimistic");
        result.put(9, "Proud");
        result.put(10, "Thankful");
        result.put(11, "Concerned");
        result.put(12, "Confused");
        result.put(13, "Curious");
        result.put(14, "Funny");
        result.put(15, "Nervous");
        result.put(16, "Nostalgic");
        result.put(17, "Shocked");
        result.put(18, "Angry");
        result.put(19, "Cheated");
        result.put(20, "Depressed");
        result.put(21, "Disappointed");
        result.put(22, "Frustrated");
        result.put(23, "Heartbroken");
        result.put(24, "Irritated");
        result.put(25, "Lonely");
        result.put(26, "Pained");
        result.put(27, "Sad");
        // Wrapping makes any later put or remove throw UnsupportedOperationException, and an id
        // outside 1 to 27, such as 0, yields null from get, so code that shows labels must handle
        // that case.
        return Collections.unmodifiableMap(result);
    }
}
