/*
 * Static helpers used across the app: MD5 keys built from a device ID, Retrofit errors turned into
 * status codes, duration text and arc angles for voices and shouts, a file URI builder, and a
 * language name to string resource lookup. Each of the four key builders splices part of the
 * device ID with another value and hashes the result with MD5Sum.
 */
package co.alrorio.helpers;

import android.net.Uri;

import co.alrorio.Constants;
import co.alrorio.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit.RetrofitError;

public class CommonHelper {

    /**
     * Returns the digest as 32 lowercase hex characters, or null if MD5 is unavailable; the input
     * bytes use the platform default charset.
     */
    public static String MD5Sum(String convert) {
        String MD5 = null;
        try{
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(convert.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF drops the sign, OR-ing 0x100 forces three hex digits, and
                // substring keeps the last two, so byte 0x0A becomes "10a" and then "0a" with its
                // leading zero.
                hexString.append(Integer.toHexString(0xFF & aMessageDigest | 0x100).substring(1,3));
            }
            MD5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return MD5;
    }

    public static String getDeviceKey(String device_id) {

        // device_id must have at least 18 characters or substring throws; the hash input is
        // characters 9 to 12, then the whole ID, then characters 14 to 17.
        String hash_string = device_id.substring(9, 13) + device_id + device_id.substring(14, 18);

        return MD5Sum(hash_string);
    }

    public static String getGoogleKey(String device_id, String email) {

        // device_id must have at least 8 characters.
        String hash_string = device_id.substring(0, 8) + email;

        return MD5Sum(hash_string);
    }

    public static String getListenKey(String device_id, String voice_id) {

        // device_id must have at least 12 characters.
        String hash_string = voice_id + device_id.substring(0, 12);

        return MD5Sum(hash_string);
    }

    public static String getHarkKey(String device_id, String shout_id) {

        // device_id must have at least 16 characters.
        String hash_string = shout_id + device_id.substring(0, 16);

        return MD5Sum(hash_string);
    }

    public static int getErrorStatusCode(RetrofitError error) {
        int status;

        // A network failure, or one thrown while the call ran, has no response, so it is
        // reported as 503.
        if (error.getKind() == RetrofitError.Kind.NETWORK || error.getResponse() == null) {
            status = 503;
        } else {
            status = error.getResponse().getStatus();
        }
        return status;
    }

    public static String getVoiceLengthString(int progress_milli) {
        String returnVal = "";

        // Rounds up to whole seconds: 2500 ms gives 3 and shows as "03", while 75000 ms gives 75
        // and is capped at "59".
        int progress = (int) Math.ceil(progress_milli/1000.0);

        if (progress < 10) {
            returnVal = "0" + String.valueOf(progress);
        } else if (progress > 59){
            progress = 59;
            returnVal = String.valueOf(progress);
        } else {
            returnVal = String.valueOf(progress);
        }

        return returnVal;
    }

    public static String getShoutLengthString(int progress_milli) {
        // Same rounding as getVoiceLengthString, but capped at 39 seconds.
        int progress_sec = (int) Math.ceil(progress_milli/1000.0);
        String returnVal = "";
        if (progress_sec < 10) {
            returnVal = "0" + String.valueOf(progress_sec);
        } else if (progress_sec > 39){
            progress_sec = 39;
            returnVal = String.valueOf(progress_sec);
        } else {
            returnVal = String.valueOf(progress_sec);
        }
        return returnVal;
    }

    public static float getVoiceProgressSweep(int duration) {
        // Scales the duration to degrees of a full circle: half of VOICE_MAX_TIME gives 180, and
        // anything over the maximum gives 360.
        if (duration <= Constants.VOICE_MAX_TIME) {
            return (360f * duration) / Constants.VOICE_MAX_TIME;
        } else {
            return 360;
        }
    }

    public static float getShoutProgressSweep(int duration) {
        if (duration <= Constants.SHOUT_MAX_TIME) {
            return (360f * duration) / Constants.SHOUT_MAX_TIME;
        } else {
            return 360;
        }
    }

    public static Uri getFileURI(String filePath) {
        return Uri.parse("http://files.example/" + filePath);
    }

    /**
     * Any name not listed, English included, falls back to the English string; a null language
     * throws in the switch.
     */
    public static int getLanguageString(String language) {
        int languageText = R.string.lang_english_text;
        switch (language) {
            case "Hindi" :
                languageText = R.string.lang_hindi_text;
                break;
            case "Bengali" :
                languageText = R.string.lang_bengali_text;
                break;
            case "Telugu" :
                languageText = R.string.lang_telugu_text;
                break;
            case "Marathi" :
                languageText = R.string.lang_marathi_text;
                break;
            case "Tamil" :
                languageText = R.string.lang_tamil_text;
                break;
            case "Urdu" :
                languageText = R.string.lang_urdu_text;
                break;
            case "Gujarati" :
                languageText = R.string.lang_gujarati_text;
                break;
            case "Kannada" :
                languageText = R.string.lang_kannada_text;
                break;
            case "Malayalam" :
                languageText = R.string.lang_malayalam_text;
                break;
            case "Oriya" :
                languageText = R.string.lang_oriya_text;
                break;
            case "Punjabi" :
                languageText = R.string.lang_punjabi_text;
                break;
        }
        return languageText;
    }
}
