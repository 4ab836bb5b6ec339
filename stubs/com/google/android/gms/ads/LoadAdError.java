// Stand-in for play-services-ads' LoadAdError: the failure every ad load reports here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
