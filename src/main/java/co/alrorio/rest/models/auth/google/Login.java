package co.alrorio.rest.models.auth.google;

/**
 * The user's id and name with the token for the Authorization header.
 */
public class Login {
    private int id;
    private String name;
    private String token;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
