// Stand-in for ExoPlayer's DataSource: a marker for RawResourceDataSource and the Factory the app implements.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }
}
