// Stand-in for the ffmpeg wrapper's FfmpegController: runs the ffmpeg binary shipped by the JAVE
// nativebin packages (jave-core's DefaultFFMPEGLocator copies it out of the class path into
// <java.io.tmpdir>/jave/ and returns its path).
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import ws.schild.jave.process.ffmpeg.DefaultFFMPEGLocator;

public class FfmpegController {
    private final String ffmpegPath;

    /** Throws FileNotFoundException when no ffmpeg binary for this machine is on the class path. */
    public FfmpegController(Context context) throws IOException {
        String path = new DefaultFFMPEGLocator().getExecutablePath();
        if (path == null || !new File(path).canExecute()) {
            throw new FileNotFoundException("no ffmpeg executable at " + path);
        }
        this.ffmpegPath = path;
    }

    /**
     * Writes the WAV file's audio as AAC in an .mp4 file, overwriting it. Each line of ffmpeg's
     * merged output goes to shellOut; its exit code then goes to processComplete.
     */
    public void convertWavToMp4(String wavPath, String mp4Path, ShellUtils.ShellCallback callback)
            throws IOException, InterruptedException {
        List<String> command = Arrays.asList(ffmpegPath, "-nostdin", "-y", "-i", wavPath,
                "-vn", "-c:a", "aac", "-b:a", "64k", mp4Path);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = out.readLine()) != null) {
                callback.shellOut(line);
            }
        }
        callback.processComplete(process.waitFor());
    }
}
