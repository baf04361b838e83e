/*
 * Stand-in for the AAC decoder library's MultiPlayer, a native decoder and player that no registry
 * serves. It decodes nothing: on its own thread it reads the ICY stream for real, writes its audio
 * bytes to an AudioTrack as 16-bit PCM and hands the stream's metadata to the callback.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
    private static final int BYTES_PER_SECOND = 44100 * 4;
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final PlayerCallback mCallback;
    private final int mAudioBufferCapacityMs;
    private volatile Thread mThread;

    /**
     * decodeBufferCapacityMs is ignored in this stub, unlike the library's player, which uses it
     * to size the buffer of encoded data it feeds to its decoder.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        mCallback = callback;
        mAudioBufferCapacityMs = audioBufferCapacityMs;
    }

    public void playAsync(final String url) {
        mThread = new Thread("MultiPlayer") {
            @Override
            public void run() {
                play(url, this);
            }
        };
        mThread.start();
    }

    public void stop() {
        mThread = null;
    }

    private void play(String url, Thread self) {
        AudioTrack track = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setReadTimeout(5000);
            DataInputStream in = new DataInputStream(connection.getInputStream());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                String name = header.getKey() == null ? "" : header.getKey().toLowerCase();
                if (name.startsWith("icy-")) {
                    mCallback.playerMetadata(name, header.getValue().get(0));
                }
            }
            int metaint = connection.getHeaderFieldInt("icy-metaint", 0);

            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, BYTES_PER_SECOND * mAudioBufferCapacityMs / 1000, AudioTrack.MODE_STREAM);
            mCallback.playerAudioTrackCreated(track);
            track.play();
            mCallback.playerStarted();

            byte[] audio = new byte[metaint > 0 ? metaint : 8192];
            long start = 0;
            long written = 0;
            while (mThread == self) {
                in.readFully(audio);
                track.write(audio, 0, audio.length);
                // The track plays from its first bytes on
                start = written == 0 ? System.currentTimeMillis() : start;
                written += audio.length;
                // What is written and not yet due to play, as a live player's buffer
                long buffered = written * 1000 / BYTES_PER_SECOND - (System.currentTimeMillis() - start);
                mCallback.playerPCMFeedBuffer(true, (int) Math.max(0, Math.min(buffered, mAudioBufferCapacityMs)), mAudioBufferCapacityMs);
                if (metaint > 0) {
                    byte[] metadata = new byte[in.readUnsignedByte() * 16];
                    in.readFully(metadata);
                    Matcher title = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
                    if (title.find() && !title.group(1).isEmpty()) {
                        mCallback.playerMetadata("StreamTitle", title.group(1));
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            if (mThread == self) {
                mCallback.playerException(e);
                return;
            }
        } finally {
            if (track != null) {
                track.release();
            }
        }
        mCallback.playerStopped(0);
    }
}
