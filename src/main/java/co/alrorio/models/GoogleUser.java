package co.alrorio.models;

/**
 * The Google account that signed in: its id, display name and email.
 */
public class GoogleUser {
    private String id;
    private String name;
    private String email;

    public GoogleUser(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
