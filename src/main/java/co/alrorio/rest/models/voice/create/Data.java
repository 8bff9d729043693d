package co.alrorio.rest.models.voice.create;

/**
 * Create payload: a message, or the new voice's slug.
 */
public class Data {
    private String message;
    private String voice;

    public String getMessage() {
        return message;
    }

    public String getVoice() {
        return voice;
    }
}
