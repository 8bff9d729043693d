package co.alrorio.models;

/**
 * A recorded voice on its way to upload: a shout recording's file, time, location and compressed
 * path, plus the feeling (0 for none), two keywords and the language. keyword1 stays null until
 * the user presses upload.
 */
public class Recording extends ShoutRecording {
    private int feeling;
    private String keyword1;
    private String keyword2;
    private String language;

    public Recording(int feeling, int time, String fileName) {
        super(time, fileName);
        this.feeling = feeling;
    }

    public int getFeeling() {
        return feeling;
    }

    public String getKeyword1() {
        return keyword1;
    }

    public void setKeyword1(String keyword1) {
        this.keyword1 = keyword1;
    }

    public String getKeyword2() {
        return keyword2;
    }

    public void setKeyword2(String keyword2) {
        this.keyword2 = keyword2;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
