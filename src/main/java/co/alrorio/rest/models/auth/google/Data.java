package co.alrorio.rest.models.auth.google;

/**
 * Google login payload: a message, or the signed-in user with a new token.
 */
public class Data {
    private String message;
    private Login login;

    public String getMessage() {
        return message;
    }

    public Login getLogin() {
        return login;
    }
}
