// Stand-in for ExoPlayer's MediaMetadata: only named in Player.Listener signatures; carries nothing.
package com.google.android.exoplayer2;

public final class MediaMetadata {
}
