/*
 * Starts the Capacitor bridge activity with a replacement push plugin and custom WebView clients.
 */
package app.robust.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate so the plugin is included in the bridge it builds.
		registerPlugin(SafePushNotificationsPlugin.class);
		super.onCreate(savedInstanceState);
		getBridge().setWebViewClient(new RobustWebViewClient(getBridge()));
		getBridge().getWebView().setWebChromeClient(new RobustWebChromeClient(getBridge()));
	}
}
