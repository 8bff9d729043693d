package co.alrorio.rest.models.voice.details;

/**
 * Details payload: a message, or the voice.
 */
public class Data {
    private String message;
    private Voice voice;

    public String getMessage() {
        return message;
    }

    public Voice getVoice() {
        return voice;
    }
}
