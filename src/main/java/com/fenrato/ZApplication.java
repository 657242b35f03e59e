/*
 * Application entry point that starts the ads setup when the process launches.
 */
package com.fenrato;

import android.app.Application;

import com.fenrato.utils.AdsUtils;

public class ZApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AdsUtils.initAds(this);
	}
}
