/*
 * Holds the fields shared by every voice in a list; the details Voice extends it with shouts,
 * expressions and the user's reaction. Every field has only a getter, so values are fixed once
 * parsed.
 */
package co.alrorio.rest.models.voice.list;

import co.alrorio.rest.models.voice.details.Count;
import co.alrorio.rest.models.voice.details.Felt;
import co.alrorio.rest.models.voice.details.User;

/**
 * A voice as lists show it. keyword2 and location are "" when empty; feeling is null when none.
 */
public class Voice {
    private String slug;
    private String file;
    private int length;
    private String language;
    private String keyword1;
    private String keyword2;
    private String location;
    /**
     * Uses the details User type: the poster's id and name.
     */
    private User user;
    /**
     * Reuses the details Felt type, which carries an id and a name.
     */
    private Felt feeling;
    private Count count;

    public String getSlug() {
        return slug;
    }

    public String getFile() {
        return file;
    }

    public int getLength() {
        return length;
    }

    public String getLanguage() {
        return language;
    }

    public String getKeyword1() {
        return keyword1;
    }

    public String getKeyword2() {
        return keyword2;
    }

    public String getLocation() {
        return location;
    }

    public User getUser() {
        return user;
    }

    public Felt getFeeling() {
        return feeling;
    }

    public Count getCount() {
        return count;
    }
}
