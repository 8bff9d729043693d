/*
 * Captures microphone samples with AudioRecord on a worker thread and appends them as
 * little-endian 16-bit PCM to a RandomAccessFile, making a WAV file. Calls go setOutputFile,
 * prepare, start, then stop or release. prepare truncates the file and writes a 44-byte header
 * with zero sizes, and the worker fills the data section while counting payloadSize. stop joins
 * the worker before seeking back to rewrite the header with the final size. getMaxAmplitude reads
 * a peak that is shared with the worker through an atomic value.
 */
package co.alrorio.libraries;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records 16-bit PCM from AudioRecord into a WAV file on its own thread. The callers always ask
 * for uncompressed audio. The RIFF header is written with empty sizes on prepare and given the
 * real ones on stop.
 */
public class SYMRAudioRecorder {

    private static final int HEADER_SIZE = 44;

    private final int sampleRate;
    private final short channels;
    private final AudioRecord audioRecord;
    private final short[] buffer;
    private final AtomicInteger maxAmplitude = new AtomicInteger();
    private String filePath;
    private RandomAccessFile wavFile;
    private Thread worker;
    /**
     * Volatile so the worker thread sees stop() clearing it and leaves its read loop.
     */
    private volatile boolean recording = false;
    /**
     * Bytes of sample data written so far; only the worker adds to it, and stop reads it after the
     * join.
     */
    private int payloadSize;

    public SYMRAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        this.sampleRate = sampleRate;
        // Any channel mask other than mono counts as two channels; the count feeds both the buffer
        // size and the header.
        this.channels = (short) (channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
        // Reads of 50 ms each, or the device's minimum buffer when that is larger.
        int bufferBytes = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat),
                sampleRate * channels * 2 / 20);
        // The buffer holds 16-bit samples, so its length is half the byte size; 44100 Hz mono
        // needs 44100 * 1 * 2 / 20 = 4410 bytes, which gives 2205 shorts when the device minimum
        // is smaller.
        buffer = new short[bufferBytes / 2];
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferBytes);
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    public void prepare() {
        try {
            wavFile = new RandomAccessFile(filePath, "rw");
            wavFile.setLength(0);
            wavFile.write(header(0));
            payloadSize = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        audioRecord.startRecording();
        recording = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    // A read may return fewer samples than asked for, or a negative error code,
                    // which is skipped.
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        write(read);
                    }
                }
            }
        }, "SYMRAudioRecorder");
        worker.start();
    }

    private void write(int samples) {
        ByteBuffer bytes = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        int max = 0;
        for (int i = 0; i < samples; i++) {
            bytes.putShort(buffer[i]);
            max = Math.max(max, Math.abs(buffer[i]));
        }
        // Keeps the largest peak since the last getMaxAmplitude, which resets it to 0.
        maxAmplitude.accumulateAndGet(max, Math::max);
        try {
            wavFile.write(bytes.array());
            payloadSize += samples * 2;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The largest absolute sample read since the last call, 0 to 32768.
     */
    public int getMaxAmplitude() {
        return maxAmplitude.getAndSet(0);
    }

    public void stop() {
        // Makes stop a no-op when not recording, so release after stop neither joins nor rewrites
        // the header again.
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // Joining first means no sample write can land after the header rewrite or after
            // close.
            worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the header is still written afterwards.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        try {
            wavFile.seek(0);
            wavFile.write(header(payloadSize));
            wavFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a recording still running, then frees the microphone.
     */
    public void release() {
        stop();
        audioRecord.release();
    }

    private byte[] header(int dataSize) {
        // Bytes per second; for example, 44100 Hz stereo gives 44100 * 2 * 2 = 176400.
        int byteRate = sampleRate * channels * 2;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, which is 36 header bytes plus the
        // data; 4410 data bytes gives 4446.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // The fmt chunk has a 16-byte body, format 1 for PCM, a block align of channels * 2, and
        // 16 bits per sample.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort(channels)
                .putInt(sampleRate).putInt(byteRate).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
