// Stand-in for ExoPlayer's MediaSource: just the rawresource:///ID uri SimpleExoPlayer plays.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public final class MediaSource {
    public final Uri uri;

    MediaSource(Uri uri) {
        this.uri = uri;
    }
}
