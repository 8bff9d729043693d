/*
 * Collects the fixed values the app shares: preference file names and keys, folder paths, server
 * endpoints, file extensions, time limits, permission request codes, audio capture settings and a
 * language list.
 */
package co.alrorio;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class Constants {

    /**
     * Name of the preferences file SYMRApp opens to keep the launch count under PREF_APP_OPEN and
     * the device ID under PREF_APP_DEV.
     */
    public static final String SHR_PREF_APP = "SYMR_APP";
    public static final String SHR_PREF_ATH = "SYMR_ATH";

    // Shared Preference App
    public static final String PREF_APP_OPEN = "APP_OPENS";
    /**
     * Key for the random UUID that SYMRApp.checkDeviceID generates on first use and reads back on
     * every later call.
     */
    public static final String PREF_APP_DEV = "DEV_ID";
    public static final String PREF_APP_CLD = "CLD_ID";
    public static final String PREF_APP_CLD_SYNC = "CLD_ID_SYNC";

    // Shared Preference Auth
    public static final String PREF_ATH_LGD = "ATH_LGD";
    public static final String PREF_ATH_ID = "ATH_ID";
    public static final String PREF_ATH_TKN = "ATH_TKN";
    public static final String PREF_ATH_NM = "ATH_NM";

    // Folders
    public static final String FOLDER_RESPONSES = "voiceapp.example/shouts";
    public static final String FOLDER_VOICES = "voiceapp.example/voices";

    // API Base URL
    public static final String API_BASE_URL = "https://api.voiceapp.example/";
    public static final String MEDIA_BASE_URL = "http://media.voiceapp.example/";

    // FILE EXTENSION
    public static final String RECORD_MP4_EXT = ".mp4";
    public static final String RECORD_WAV_EXT = ".wav";

    // RANDOM STRING
    public static final String RANDOM_STRING = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    // SHOUT CONTSTANTS
    public static final int SHOUT_MAX_TIME = 39000;
    public static final int VOICE_MAX_TIME = 59000;

    // RECORD
    public static final int PER_SYMR_LOC = 10;
    /**
     * Like PER_SYMR_LOC above, this is a permission request code; the codes must differ so
     * onRequestPermissionsResult can tell which request a result answers.
     */
    public static final int PER_SYMR_REC = 20;
    /**
     * Together these describe raw capture as mono 16-bit PCM at 44100 Hz, so one second of audio
     * is 44100 × 2 bytes = 88200 bytes.
     */
    public static final int RECORD_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    public static final int RECORD_SAMPLE_RATE = 44100;
    public static final int RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORD_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int RECORD_TIMER_INTERVAL = 50;

    // Languages
    public static final String[] LANGUAGES = new String[]{"English", "Hindi", "Bengali", "Telugu", "Marathi", "Tamil", "Urdu", "Gujarati", "Kannada", "Malayalam", "Oriya", "Punjabi"};
}
