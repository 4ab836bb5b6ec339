// Stand-in for ExoPlayer's RawResourceDataSource: checks that a rawresource:///ID uri names a resource;
// reads nothing (SimpleExoPlayer hands the id to android.media.MediaPlayer).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Has no read or close, unlike ExoPlayer's; open wraps a non-numeric or unknown id in
 * RawResourceDataSourceException.
 */
public final class RawResourceDataSource implements DataSource {

    public static final class RawResourceDataSourceException extends IOException {
        public RawResourceDataSourceException(Throwable cause) {
            super(cause);
        }
    }

    private final Context context;
    private Uri uri;

    public RawResourceDataSource(Context context) {
        this.context = context;
    }

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse("rawresource:///" + rawResourceId);
    }

    public void open(DataSpec dataSpec) throws RawResourceDataSourceException {
        try {
            context.getResources().getResourceName(Integer.parseInt(dataSpec.uri.getLastPathSegment()));
        } catch (RuntimeException e) {
            throw new RawResourceDataSourceException(e);
        }
        uri = dataSpec.uri;
    }

    public Uri getUri() {
        return uri;
    }
}
