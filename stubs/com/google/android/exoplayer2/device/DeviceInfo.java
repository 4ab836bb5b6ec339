// Stand-in for ExoPlayer's DeviceInfo: only named in Player.Listener signatures; carries nothing.
package com.google.android.exoplayer2.device;

public final class DeviceInfo {
}
