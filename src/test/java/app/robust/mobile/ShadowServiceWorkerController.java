package app.robust.mobile;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so the framework's ServiceWorkerController throws; this
 * one keeps the client that the bridge gives it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
	@Implementation
	protected static ServiceWorkerController getInstance() {
		return new ServiceWorkerController() {
			private ServiceWorkerClient client;

			@Override
			public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
				return null;
			}

			@Override
			public void setServiceWorkerClient(ServiceWorkerClient client) {
				this.client = client;
			}
		};
	}
}
