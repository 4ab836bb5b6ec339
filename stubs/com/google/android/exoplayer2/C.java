// Stand-in for ExoPlayer's C: the audio constants the app uses, equal to android.media.AudioAttributes'.
package com.google.android.exoplayer2;

public final class C {
    public static final int CONTENT_TYPE_MUSIC = android.media.AudioAttributes.CONTENT_TYPE_MUSIC;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = CONTENT_TYPE_MUSIC;
    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;
    public static final int USAGE_GAME = android.media.AudioAttributes.USAGE_GAME;
}
