// Stand-in for ExoPlayer's PlaybackException: only named in Player.Listener signatures; never thrown.
package com.google.android.exoplayer2;

public final class PlaybackException extends Exception {
}
