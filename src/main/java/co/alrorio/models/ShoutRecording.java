package co.alrorio.models;

import co.alrorio.Constants;

/**
 * A recorded shout on its way to upload. fileName is the path without extension: the recorder
 * wrote fileName + ".wav". keyword and compressed stay null until the user presses upload and
 * compression finishes.
 */
public class ShoutRecording {
    private int time;
    private String fileName;
    private String latitude;
    private String longitude;
    private String keyword;
    private String compressed;

    public ShoutRecording(int time, String fileName) {
        this.time = time;
        this.fileName = fileName;
    }

    public int getTime() {
        return time;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFile() {
        return fileName + Constants.RECORD_WAV_EXT;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getCompressed() {
        return compressed;
    }

    public void setCompressed(String compressed) {
        this.compressed = compressed;
    }
}
