/*
 * Holds one shout as parsed from a voice's details; only harks can change after parsing.
 */
package co.alrorio.rest.models.voice.details;

/**
 * A recorded answer to a voice. location is "" when empty.
 */
public class Shout {
    private String slug;
    private String file;
    private int length;
    private String keyword;
    private String location;
    private int harks;
    private User user;

    public String getSlug() {
        return slug;
    }

    public String getFile() {
        return file;
    }

    public int getLength() {
        return length;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getLocation() {
        return location;
    }

    public int getHarks() {
        return harks;
    }

    /**
     * The only setter, so the hark count can be updated without reparsing the shout.
     */
    public void setHarks(int harks) {
        this.harks = harks;
    }

    public User getUser() {
        return user;
    }
}
