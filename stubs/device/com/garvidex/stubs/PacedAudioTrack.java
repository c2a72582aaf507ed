/*
 * Stands in for the device's audio output under Robolectric. Robolectric's own AudioTrack shadow
 * takes every byte at once and counts it as played, so a player would race through its media in
 * an instant. This one plays in the clock's time, as a sound card does: the playback head moves
 * with Robolectric's clock while the track plays, and a write takes only what fits in the track's
 * buffer. Tests that need playback to advance at its real pace name it in @Config(shadows).
 */
package com.garvidex.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long writtenFrames;
    private double playedFrames;
    private long lastMs = -1;

    /** Frames played so far: clock time spent playing, never past what was written. */
    private long head() {
        long now = SystemClock.elapsedRealtime();
        if (lastMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames = Math.min(writtenFrames, playedFrames + (now - lastMs) * track.getSampleRate() / 1000.0);
        }
        lastMs = now;
        return (long) playedFrames;
    }

    private int frameBytes() {
        return track.getChannelCount() * switch (track.getAudioFormat()) {
            case AudioFormat.ENCODING_PCM_8BIT -> 1;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3;
            case AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4;
            default -> 2;
        };
    }

    /** How many of [size] bytes fit in the buffer beside the frames not yet played. */
    private int room(int size) {
        long free = Math.max(0, track.getBufferSizeInFrames() - (writtenFrames - head()));
        int bytes = (int) Math.min(size, free * frameBytes());
        return bytes - bytes % frameBytes();
    }

    private int count(int bytes) {
        if (bytes > 0) writtenFrames += bytes / frameBytes();
        return bytes;
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        int bytes = room(size);
        return bytes == 0 ? 0 : count(super.native_write_native_bytes(data, position, bytes, format, blocking));
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int bytes = room(size);
        return bytes == 0 ? 0 : count(super.native_write_byte(data, offset, bytes, format, blocking));
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        writtenFrames = 0;
        playedFrames = 0;
    }
}
