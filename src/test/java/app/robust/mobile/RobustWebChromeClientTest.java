/*
 * Drives the activity's WebChromeClient file chooser and checks what the page receives. choose()
 * passes answers::add as the callback, so every reply is appended to answers, and assertAnswered()
 * checks the running count and the latest reply. In these tests, dialog item 0 leads to photo
 * capture, item 1 to video capture after a CAMERA and RECORD_AUDIO prompt, and item 2 with
 * multiple-file params to a document picker. Launched intents are popped from the shadow
 * activity's queue, and results are fed back with receiveResult.
 */
package app.robust.mobile;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RobustWebChromeClientTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity and its own
	 * answers list.
	 */
	private final MainActivity activity = MainActivityTest.start();
	private final ShadowActivity shadow = shadowOf(activity);
	private final List<Uri[]> answers = new ArrayList<>();

	/**
	 * Without a matching activity the package manager resolves nothing; the first capture in the
	 * photo test relies on this, so it answers null and launches nothing.
	 */
	private void install(Intent intent) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "app";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	// Opens the chooser as the WebView does for the page's file input.
	private void choose(int item, WebChromeClient.FileChooserParams params) {
		WebView webView = activity.getBridge().getWebView();
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, params);
		// A negative item leaves the dialog open, so the caller can cancel it or open a second
		// chooser on top of it.
		if (item >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
	}

	private Intent launched(String action) {
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(action, intent.getAction());
		return intent;
	}

	/**
	 * count is one-based; assertAnswered(3, photoUri) expects three replies, the third being
	 * [photoUri], and (Uri[]) null expects a null reply.
	 */
	private void assertAnswered(int count, Uri... uris) {
		assertEquals(count, answers.size());
		assertArrayEquals(uris, answers.get(count - 1));
	}

	private void answerPermissions(int... grants) {
		// The prompt itself is started for a result too.
		shadow.getNextStartedActivityForResult();
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
		// The grants match CAMERA then RECORD_AUDIO, so (GRANTED, DENIED) means only audio was
		// refused.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
	}

	// Every capture is in this one test: FileProvider keeps its first roots for the whole run.
	@Test
	public void capturesPhotoAndVideoIntoFileProviderFiles() {
		// The camera is granted up front, so the photo path raises no prompt; with no capture app
		// installed yet, it can only answer null.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		choose(0, null);
		assertAnswered(1, (Uri[]) null);
		assertNull(shadow.getNextStartedActivityForResult());

		install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		install(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		choose(0, null);
		// A cancelled capture must still answer, with null.
		shadow.receiveResult(launched(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
		assertAnswered(2, (Uri[]) null);
		choose(0, null);
		Intent photo = launched(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri photoUri = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output file is shared through the app's FileProvider, and both grant flags let the
		// camera app write to it and read it.
		assertTrue(photoUri.toString().startsWith("content://app.robust.mobile.fileprovider/"));
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, photo.getFlags());
		shadow.receiveResult(photo, Activity.RESULT_OK, null);
		assertAnswered(3, photoUri);

		// Video capture asks for CAMERA and RECORD_AUDIO even though the camera is already
		// granted, and launches only once both are granted.
		choose(1, null);
		answerPermissions(PERMISSION_GRANTED, PERMISSION_GRANTED);
		Intent video = launched(MediaStore.ACTION_VIDEO_CAPTURE);
		shadow.receiveResult(video, Activity.RESULT_OK, null);
		// The reply is the URI that was passed as the capture output, not anything in the result
		// intent.
		assertAnswered(4, (Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	@Test
	public void picksFilesAndAnswersEachRequestOnce() {
		choose(-1, null);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Cancelling posts to the main looper, so it has to be idled before the null reply
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertAnswered(1, (Uri[]) null);
		// An activity asks for one set of permissions at a time, so the denial is tested here.
		choose(1, null);
		// With audio refused, the request is answered null and no capture starts.
		answerPermissions(PERMISSION_GRANTED, PERMISSION_DENIED);
		assertAnswered(2, (Uri[]) null);
		assertNull(shadow.getNextStartedActivityForResult());

		// Only the mode matters to the chooser here; the other getters return empty values.
		WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN_MULTIPLE; }
			public String[] getAcceptTypes() { return null; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		};
		install(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
		choose(-1, multiple);
		// Opening a second chooser while the first is still pending answers the first with null,
		// which is the third reply.
		choose(2, multiple);
		assertAnswered(3, (Uri[]) null);
		Intent files = launched(Intent.ACTION_OPEN_DOCUMENT);
		assertTrue(files.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("*/*", files.getType());
		assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Uri first = Uri.parse("content://docs/1");
		Intent picked = new Intent();
		picked.setClipData(ClipData.newRawUri(null, first));
		picked.getClipData().addItem(new ClipData.Item(Uri.EMPTY));
		// Each ClipData item becomes one entry, in order, so two items give [first, Uri.EMPTY].
		shadow.receiveResult(files, Activity.RESULT_OK, picked);
		assertAnswered(4, first, Uri.EMPTY);

		choose(2, multiple);
		// With no ClipData, the single data URI is answered as a one-element array.
		shadow.receiveResult(launched(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK, new Intent().setData(first));
		assertAnswered(5, first);
	}
}
