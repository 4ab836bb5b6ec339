// Stand-in for ExoPlayer's Metadata: only named in Player.Listener signatures; carries nothing.
package com.google.android.exoplayer2.metadata;

public final class Metadata {
}
