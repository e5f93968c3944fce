package app.robust.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// Starts MainActivity as Android does, with a WebView package installed.
	static MainActivity start() {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "130.0";
		// This runs before the activity is built because setup() drives creation, and the WebView
		// package has to be in place when that code runs.
		ShadowWebView.setCurrentWebViewPackage(webView);
		// setup() moves the activity through create, start and resume, so the bridge already
		// exists when get() returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startsTheBridgeWithTheRobustClientsAndPlugin() {
		// The second start finds the version that the first one stored.
		for (int i = 0; i < 2; i++) {
			Bridge bridge = start().getBridge();
			WebView webView = bridge.getWebView();
			assertTrue(shadowOf(webView).getWebViewClient() instanceof RobustWebViewClient);
			assertTrue(shadowOf(webView).getWebChromeClient() instanceof RobustWebChromeClient);
			assertTrue(bridge.getPlugin("PushNotifications").getInstance() instanceof SafePushNotificationsPlugin);
			// Both passes must load the same local origin.
			assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
		}
	}
}
