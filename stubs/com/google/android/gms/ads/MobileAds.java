// Stand-in for the Google Mobile Ads SDK: an ad service is not rebuilt here.
// It shows no ads; initialize only leaves a log line that the app initialized it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        // Only logs here, unlike the real SDK.
        Log.i("MobileAds", "initialized for " + context.getPackageName());
    }
}
