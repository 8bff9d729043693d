package co.alrorio.rest.models.voice.details;

/**
 * An emotion's name and how many users reacted with it.
 */
public class Expression {
    private String name;
    private int count;

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
