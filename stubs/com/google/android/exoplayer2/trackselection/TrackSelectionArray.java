// Stand-in for ExoPlayer's TrackSelectionArray: only named in Player.Listener signatures; carries nothing.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
