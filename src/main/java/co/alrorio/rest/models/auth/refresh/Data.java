/*
 * Payload of a token refresh reply: a server message plus the Refresh record whose id, name and
 * token TokenSync saves for the user.
 */
package co.alrorio.rest.models.auth.refresh;

public class Data {
    private String message;
    private Refresh refresh;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Refresh getRefresh() {
        return refresh;
    }

    public void setRefresh(Refresh refresh) {
        this.refresh = refresh;
    }
}
