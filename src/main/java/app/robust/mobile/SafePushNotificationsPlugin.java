/*
 * Replaces Capacitor's push plugin under the same plugin name, so that a failing register turns
 * into a rejected plugin call rather than an escaping exception.
 */
package app.robust.mobile;

import android.Manifest;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
	name = "PushNotifications",
	permissions = {
		@Permission(
			alias = "receive",
			strings = {
				Manifest.permission.POST_NOTIFICATIONS
			}
		)
	}
)
public class SafePushNotificationsPlugin extends PushNotificationsPlugin {
	@Override
	@PluginMethod
	public void register(PluginCall call) {
		try {
			super.register(call);
		} catch (RuntimeException error) {
			String message = error.getMessage();
			// A null or blank exception message gets fixed fallback text, and the original
			// exception is still attached to the rejection.
			call.reject(
				message == null || message.isBlank()
					? "Push notifications are not configured for Android."
					: message,
				error
			);
		}
	}
}
