// Stand-in for the ffmpeg wrapper's ShellUtils: only ShellCallback, which receives the output
// lines and the exit code of the ffmpeg process.
package org.ffmpeg.android;

public final class ShellUtils {
    private ShellUtils() {
    }

    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }
}
