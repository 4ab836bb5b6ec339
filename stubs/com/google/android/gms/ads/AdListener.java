// Stand-in for play-services-ads' AdListener; the app only ever passes null.
package com.google.android.gms.ads;

public abstract class AdListener {
}
