/*
 * Calls the PushNotifications plugin through the bridge's androidBridge JavaScript interface and
 * reads the reply the bridge evaluates in the page. The test expects register to come back as a
 * failure saying that the default FirebaseApp is not initialized, and checkPermissions to report
 * receive as prompt.
 */
package app.robust.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafePushNotificationsPluginTest {
	// Calls the plugin as native-bridge.js does and waits for the page's answer.
	private static String call(WebView webView, String callbackId, String method) throws InterruptedException {
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
			+ callbackId + "\",\"pluginId\":\"PushNotifications\",\"methodName\":\"" + method + "\",\"options\":{}}");
		// The reply may come from another thread, so this polls: each pass runs queued main-looper
		// tasks, then waits 10 ms, for up to 1000 passes or about 10 seconds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String answer = shadowOf(webView).getLastEvaluatedJavascript();
			// Matching on the callbackId keeps an earlier reply, still held as the last script,
			// from being taken for this one.
			if (answer != null && answer.contains("\"callbackId\":\"" + callbackId + "\"")) {
				return answer;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("The page got no answer to " + method);
	}

	@Test
	public void answersThePageWithoutCrashing() throws InterruptedException {
		WebView webView = MainActivityTest.start().getBridge().getWebView();
		String register = call(webView, "1", "register");
		// The reply itself is passed as the failure message, so a failed check shows what the page
		// got.
		assertTrue(register, register.contains("\"success\":false"));
		assertTrue(register, register.contains("\"message\":\"Default FirebaseApp is not initialized"));
		String permissions = call(webView, "2", "checkPermissions");
		assertTrue(permissions, permissions.contains("\"receive\":\"prompt\""));
	}
}
