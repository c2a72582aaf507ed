/*
 * Stands in for the device's audio output under Robolectric: its AudioTrack shadow counts every
 * written frame as played at once, so a player runs through a whole track in one step. Here the
 * playback head moves at the track's sample rate on the Robolectric clock while the track plays,
 * never past what was written, as a real output consumes samples. Tests that watch a playing
 * position name it in @Config(shadows = ...).
 */
package com.garvidex.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /** Time played before the last pause, and the clock reading of the last start (-1: paused). */
    private long playedMs;
    private long startedAt = -1;

    @Implementation
    protected void native_start() {
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
    }

    /** A stopped track still plays out what it holds, as the platform's does: only pause halts. */
    @Implementation
    protected void native_pause() {
        if (startedAt >= 0) playedMs += SystemClock.uptimeMillis() - startedAt;
        startedAt = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long ms = playedMs + (startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt);
        return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
    }
}
