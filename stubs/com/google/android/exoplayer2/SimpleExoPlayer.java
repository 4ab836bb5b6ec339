// Stand-in for ExoPlayer's SimpleExoPlayer: plays the raw resource of the prepared MediaSource with
// android.media.MediaPlayer at the set volume while playWhenReady is true. Listeners are told nothing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Unlike ExoPlayer, prepare builds its MediaPlayer synchronously and starts it at once if
 * playWhenReady is already true, setMediaSource alone releases the current player, added listeners
 * are dropped, and a uri whose last segment is not an integer makes prepare throw
 * NumberFormatException.
 */
public final class SimpleExoPlayer implements Player {

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    private final Context context;
    private android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder().build();
    private float volume = 1f;
    private boolean playWhenReady;
    private MediaSource mediaSource;
    private MediaPlayer mediaPlayer;

    private SimpleExoPlayer(Context context) {
        this.context = context;
    }

    // Audio focus is not handled.
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes.getAudioAttributesV21();
    }

    // Like the player it stands in for, keeps the volume within 0..1.
    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volume, this.volume);
        }
    }

    public void setMediaSource(MediaSource mediaSource) {
        release();
        this.mediaSource = mediaSource;
    }

    public void prepare(MediaSource mediaSource) {
        setMediaSource(mediaSource);
        prepare();
    }

    // MediaPlayer.create returns null when the resource cannot be played; then nothing plays.
    public void prepare() {
        release();
        if (mediaSource == null || mediaSource.uri == null) {
            return;
        }
        mediaPlayer = MediaPlayer.create(context, Integer.parseInt(mediaSource.uri.getLastPathSegment()),
                audioAttributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != this.playWhenReady && mediaPlayer != null) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        this.playWhenReady = playWhenReady;
    }

    public void addListener(Player.Listener listener) {
    }

    public void removeListener(Player.Listener listener) {
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
