/*
 * Answers web page file inputs by letting the user take a photo, record a video or pick documents,
 * then hands the resulting URIs back to the page. onShowFileChooser stores the page callback and
 * parameters and shows a three-item dialog. The chosen item goes through
 * requestPermissionsOrLaunch, which may detour through the permission launcher, to
 * launchSelectedChoice. That method's intent result comes back through finishPicker. The exits
 * funnel into finishWith, which clears the shared pending state and answers the callback.
 */
package app.robust.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;

public class RobustWebChromeClient extends BridgeWebChromeClient {
	private enum Choice {
		IMAGE,
		VIDEO,
		FILE
	}

	private final Bridge bridge;
	/**
	 * The page's file-input callback; non-null only while a request is open.
	 */
	private ValueCallback<Uri[]> pendingCallback;
	private WebChromeClient.FileChooserParams pendingParams;
	private Choice pendingChoice;
	/**
	 * Content URI of the temp file the camera writes into; it is returned as the result for image
	 * and video captures.
	 */
	private Uri capturedMediaUri;
	private final ActivityResultLauncher<String[]> permissionLauncher;
	private final ActivityResultLauncher<Intent> pickerLauncher;

	public RobustWebChromeClient(Bridge bridge) {
		super(bridge);
		this.bridge = bridge;
		pickerLauncher = bridge.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
			finishPicker(result.getResultCode(), result.getData()));
		permissionLauncher = bridge.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
			// A denied or null grant fails the whole request and answers the page with null; an
			// empty grant map counts as granted.
			boolean allGranted = true;
			for (Boolean granted : grants.values()) {
				allGranted &= Boolean.TRUE.equals(granted);
			}
			if (allGranted) {
				launchSelectedChoice();
			} else {
				finishWith(null);
			}
		});
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		// Answers any still-open earlier request with null before taking the new one, so the
		// previous page callback is not left waiting.
		finishWith(null);
		pendingCallback = filePathCallback;
		pendingParams = fileChooserParams;
		new AlertDialog.Builder(bridge.getActivity())
			.setTitle("מה תרצו להעלות?")
			.setItems(new String[] { "תמונה", "סרטון", "קובץ" }, (dialog, which) -> {
				// Dialog index 0 is image, 1 is video, and any other index is a generic file.
				pendingChoice = which == 0 ? Choice.IMAGE : which == 1 ? Choice.VIDEO : Choice.FILE;
				requestPermissionsOrLaunch();
			})
			.setOnCancelListener((dialog) -> finishWith(null))
			.show();
		// Returning true tells WebView that this client will invoke the callback itself.
		return true;
	}

	private void requestPermissionsOrLaunch() {
		// Document picking requests no runtime permission here, so it launches directly.
		if (pendingChoice == Choice.FILE) {
			launchSelectedChoice();
			return;
		}
		// Video also needs the microphone: VIDEO checks two permissions, IMAGE checks one.
		String[] permissions = pendingChoice == Choice.VIDEO
			? new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }
			: new String[] { Manifest.permission.CAMERA };

		boolean allGranted = true;
		for (String permission : permissions) {
			allGranted &= ContextCompat.checkSelfPermission(bridge.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (allGranted) {
			launchSelectedChoice();
			return;
		}
		// Only the case with a missing permission goes to the launcher; its result re-enters via
		// launchSelectedChoice or finishWith.
		permissionLauncher.launch(permissions);
	}

	private void launchSelectedChoice() {
		// Drops late results for a request that has already been finished, since finishWith clears
		// both fields.
		if (pendingCallback == null || pendingChoice == null) {
			return;
		}

		Intent intent;
		if (pendingChoice == Choice.IMAGE) {
			capturedMediaUri = createCaptureUri(".jpg");
			// On failure, createCaptureUri has already answered the page with null.
			if (capturedMediaUri == null) {
				return;
			}
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedMediaUri);
			// Lets the camera app write into the app's FileProvider URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else if (pendingChoice == Choice.VIDEO) {
			capturedMediaUri = createCaptureUri(".mp4");
			if (capturedMediaUri == null) {
				return;
			}
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedMediaUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			// Multiple selection follows the page input's mode; without params it stays single.
			boolean allowMultiple = pendingParams != null && pendingParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
		}

		// No installed app handles the intent, so the request ends with null.
		if (intent.resolveActivity(bridge.getActivity().getPackageManager()) == null) {
			finishWith(null);
			return;
		}
		pickerLauncher.launch(intent);
	}

	private Uri createCaptureUri(String extension) {
		try {
			// Creates an empty file in the cache directory; the authority must match a
			// FileProvider declared as packageName plus ".fileprovider".
			File file = File.createTempFile("robust_upload_", extension, bridge.getContext().getCacheDir());
			return FileProvider.getUriForFile(bridge.getContext(), bridge.getContext().getPackageName() + ".fileprovider", file);
		} catch (IOException ignored) {
			finishWith(null);
			return null;
		}
	}

	private void finishPicker(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			finishWith(null);
			return;
		}
		// Captures return the URI created beforehand rather than the intent data, because the
		// camera writes to EXTRA_OUTPUT.
		if (pendingChoice == Choice.IMAGE || pendingChoice == Choice.VIDEO) {
			finishWith(capturedMediaUri != null ? new Uri[]{capturedMediaUri} : null);
			return;
		}
		finishWith(extractUris(data));
	}

	private Uri[] extractUris(Intent data) {
		if (data == null) {
			return null;
		}
		// Multi-select results arrive as ClipData; a single pick arrives in getData.
		if (data.getClipData() != null) {
			int count = data.getClipData().getItemCount();
			Uri[] uris = new Uri[count];
			for (int i = 0; i < count; i++) {
				uris[i] = data.getClipData().getItemAt(i).getUri();
			}
			return uris;
		}
		return data.getData() == null ? null : new Uri[] { data.getData() };
	}

	private void finishWith(Uri[] uris) {
		// Takes the callback and clears all pending state before invoking it, so a re-entrant call
		// cannot answer it twice.
		ValueCallback<Uri[]> callback = pendingCallback;
		pendingCallback = null;
		pendingParams = null;
		pendingChoice = null;
		capturedMediaUri = null;
		if (callback != null) {
			callback.onReceiveValue(uris);
		}
	}
}
