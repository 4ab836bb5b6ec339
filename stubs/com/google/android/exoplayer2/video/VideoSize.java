// Stand-in for ExoPlayer's VideoSize: only named in Player.Listener signatures; carries nothing.
package com.google.android.exoplayer2.video;

public final class VideoSize {
}
