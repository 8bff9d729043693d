package co.alrorio.rest.models.voice.details;

/**
 * A named feeling or emotion: a voice's feeling, or the user's own reaction.
 */
public class Felt {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
