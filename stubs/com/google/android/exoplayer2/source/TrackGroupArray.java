// Stand-in for ExoPlayer's TrackGroupArray: only named in Player.Listener signatures; carries nothing.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
