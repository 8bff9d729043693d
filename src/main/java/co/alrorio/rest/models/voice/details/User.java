package co.alrorio.rest.models.voice.details;

/**
 * The user who posted a voice or a shout.
 */
public class User {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
