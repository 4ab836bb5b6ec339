// Stand-in for play-services-ads' AdMobAdapter: only its class names the extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
