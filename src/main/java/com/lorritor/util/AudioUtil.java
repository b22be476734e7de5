/*
 * One shared instance records from the microphone. startRecord opens an AudioRecord and starts a
 * reader thread that appends to an in-memory buffer. stopRecord stops that thread, frees the
 * recorder and writes the buffer behind a 44-byte WAV header. Both methods are synchronized, and
 * each ignores a call made in the wrong state, so they alternate. checkAudioPermission uses a
 * separate, short-lived recorder.
 */
package com.lorritor.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into a WAV file (16 kHz, 16-bit mono PCM) for the lip-movement step.
 */
public class AudioUtil {
    private static final int RATE = 16000;
    private static final AudioUtil instance = new AudioUtil();

    /**
     * Each recording overwrites this one file in the JVM's temporary directory.
     */
    private final File wavFile = new File(System.getProperty("java.io.tmpdir"), "udcredit_lip.wav");
    private AudioRecord record;
    private Thread reader;
    /**
     * Volatile, so the reader thread sees stopRecord clear it and leaves its loop.
     */
    private volatile boolean recording;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    public static AudioUtil getInstance() {
        return instance;
    }

    /**
     * Whether the microphone can be opened and started, which it can't without RECORD_AUDIO.
     */
    public static boolean checkAudioPermission() {
        AudioRecord probe = null;
        try {
            probe = open();
            if (probe.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            // A recorder that was constructed must also reach the recording state to count;
            // finally releases it on every path.
            probe.startRecording();
            boolean started = probe.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            probe.stop();
            return started;
        } catch (Exception e) {
            return false;
        } finally {
            if (probe != null) {
                probe.release();
            }
        }
    }

    private static AudioRecord open() {
        return new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize());
    }

    private static int bufferSize() {
        return AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Starts a new recording, unless one is running.
     */
    public synchronized void startRecord() {
        if (recording) {
            return;
        }
        // Clears the previous recording's bytes, so the WAV holds only this one.
        pcm.reset();
        record = open();
        record.startRecording();
        recording = true;
        // The reader uses this local copy, since stopRecord sets the field to null.
        final AudioRecord source = record;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize()];
                while (recording) {
                    int n = source.read(buffer, 0, buffer.length);
                    // Only positive counts are kept; a negative error code is skipped and the loop
                    // reads again.
                    if (n > 0) {
                        pcm.write(buffer, 0, n);
                    }
                }
            }
        }, "AudioUtil");
        reader.start();
    }

    /**
     * Ends the recording and writes it to getWavFile(); does nothing when none is running.
     */
    public synchronized void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // Waiting for the reader before stop and release means no read runs on a stopped
            // recorder, and the buffer is complete before it is written.
            reader.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and carries on, so the recorder is still freed.
            Thread.currentThread().interrupt();
        }
        record.stop();
        record.release();
        record = null;
        try {
            writeWav();
        } catch (IOException e) {
            ULog.e("AudioUtil", "wav: " + e);
        }
    }

    private void writeWav() throws IOException {
        byte[] data = pcm.toByteArray();
        byte[] header = new byte[44];
        put(header, 0, "RIFF");
        // The RIFF size is the file length minus 8; one second of data, 32000 bytes, gives 32036.
        putInt(header, 4, 36 + data.length);
        put(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1; // PCM
        header[22] = 1; // mono
        putInt(header, 24, RATE);
        // Bytes per second: 16000 samples × 2 bytes = 32000.
        putInt(header, 28, RATE * 2);
        header[32] = 2; // bytes per frame
        header[34] = 16; // bits per sample
        put(header, 36, "data");
        putInt(header, 40, data.length);
        try (FileOutputStream out = new FileOutputStream(wavFile)) {
            out.write(header);
            out.write(data);
        }
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, lowest byte first: 16000 (0x3E80) is written as 80 3E 00 00.
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * The last finished recording.
     */
    public File getWavFile() {
        return wavFile;
    }
}
