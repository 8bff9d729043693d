/*
 * Holds a fixed, read-only lookup from numeric emotion ids to display labels, built once when the
 * class loads and shared by every caller. Ids run from 101 to 110, and a lookup of any other id
 * returns null.
 */
package co.alrorio.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Emotions {
    public static final Map<Integer, String> LIST;
    static {
        LIST = createMap();
    }

    private static Map<Integer, String> createMap() {
        Map<Integer, String> result = new HashMap<>();
        result.put(101, "Agree");
        result.put(102, "Disagree");
        result.put(103, "Delighted");
        result.put(104, "Irritated");
        result.put(105, "Cheated");
        result.put(106, "Bored");
        result.put(107, "Entertained");
        result.put(108, "Enlightened");
        result.put(109, "Outrageous");
        result.put(110, "Motivated");
        return Collections.unmodifiableMap(result);
    }
}
