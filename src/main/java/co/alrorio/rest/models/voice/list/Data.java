package co.alrorio.rest.models.voice.list;

import java.util.List;

/**
 * List payload: a message, or the voices in the server's order.
 */
public class Data {
    private String message;
    private List<Voice> voices;

    public String getMessage() {
        return message;
    }

    public List<Voice> getVoices() {
        return voices;
    }
}
