/*
 * Starts a local asset web server when the activity is created, shows the server's root page in a
 * full-screen WebView, and stops the server on destroy.
 */
package com.fenrato;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.fenrato.server.WebServer;

import java.io.IOException;

public class MainActivity extends Activity {
	private WebServer server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			server = new WebServer(getAssets());
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl("http://127.0.0.1:18082/");
	}

	@Override
	protected void onDestroy() {
		// server stays null if the WebServer constructor threw.
		if (server != null)
			server.stop();
		super.onDestroy();
	}
}
