/*
 * Wraps the one-call Mobile Ads initialization for a given context.
 */
package com.fenrato.utils;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class AdsUtils {
	public static void initAds(Context context) {
		MobileAds.initialize(context);
	}
}
