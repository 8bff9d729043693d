/*
 * Payload of a shout reply: a server message and the Shout record that the reply describes.
 */
package co.alrorio.rest.models.voice.shout;

import co.alrorio.rest.models.voice.details.Shout;

public class Data {
    private String message;
    private Shout shout;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Shout getShout() {
        return shout;
    }

    public void setShout(Shout shout) {
        this.shout = shout;
    }
}
