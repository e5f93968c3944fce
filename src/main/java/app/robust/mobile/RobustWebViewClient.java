/*
 * Adds nothing beyond Capacitor's bridge WebView client and passes the bridge through unchanged.
 */
package app.robust.mobile;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class RobustWebViewClient extends BridgeWebViewClient {
	public RobustWebViewClient(Bridge bridge) {
		super(bridge);
	}
}
