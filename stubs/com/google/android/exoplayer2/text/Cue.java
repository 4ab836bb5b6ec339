// Stand-in for ExoPlayer's Cue: only named in Player.Listener signatures; carries nothing.
package com.google.android.exoplayer2.text;

public final class Cue {
}
