/*
 * Builds random file paths for recorded voices and shouts, on external storage when it is mounted
 * and in the app cache otherwise.
 */
package co.alrorio.helpers;

import android.content.Context;
import android.os.Environment;

import co.alrorio.Constants;

import java.io.File;
import java.util.Random;

public class StorageHelper {

    /**
     * Draws each of len characters uniformly from Constants.RANDOM_STRING using a new Random; len
     * 0 gives "", and a negative len or an empty alphabet throws.
     */
    public static String randomString( int len ) {

        Random rnd = new Random();

        String chars = Constants.RANDOM_STRING;
        StringBuilder sb = new StringBuilder( len );

        for( int i = 0; i < len; i++ )
            sb.append( chars.charAt( rnd.nextInt(chars.length()) ) );
        return sb.toString();
    }


    /**
     * Returns a path with no extension: 8 random characters under alrorio.co/voices on mounted
     * external storage, otherwise in the app cache dir.
     */
    public static String voiceFile(Context context) {
        String filename;
        if (StorageHelper.checkStorage()) {
            String filepath = Environment.getExternalStorageDirectory().getPath();
            File file = new File( filepath, "alrorio.co/voices" );
            if (!file.exists()) {
                file.mkdirs();
            }

            // Nothing checks whether a file with this name already exists.
            String randomString = randomString(8);

            filename = file.getAbsolutePath() + "/" + randomString;
        } else {
            filename = context.getCacheDir() + "/" + randomString(8);
        }

        return filename;
    }

    /**
     * Same scheme as voiceFile with 12 characters, under alrorio.co/shouts.
     */
    public static String responseFile(Context context) {
        String filename;
        if (StorageHelper.checkStorage()) {
            String filepath = Environment.getExternalStorageDirectory().getPath();
            File file = new File( filepath, "alrorio.co/shouts" );
            if (!file.exists()) {
                file.mkdirs();
            }

            String randomString = randomString(12);

            filename = file.getAbsolutePath() + "/" + randomString;
        } else {
            filename = context.getCacheDir() + "/" + randomString(12);
        }

        return filename;
    }

    public static boolean checkStorage() {
        // Only MEDIA_MOUNTED counts here; storage mounted read-only reports a different state, so
        // files go to the cache instead.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
