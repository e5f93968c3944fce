/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with a stub that has no service
 * worker settings and drops any client that is set.
 */
package app.robust.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's WebView provider, which Robolectric lacks.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
	@Implementation
	protected static ServiceWorkerController getInstance() {
		// Each call returns a new, stateless stub.
		return new ServiceWorkerController() {
			@Override
			public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
				return null;
			}

			@Override
			public void setServiceWorkerClient(ServiceWorkerClient client) {
			}
		};
	}
}
