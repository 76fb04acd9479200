/*
 * Robolectric tests drive the chrome client that MainActivity installs on its WebView: file-input
 * requests, the camera capture offered in the chooser, loader hiding by progress, and a page's
 * camera and microphone requests. Setup registers a camera app, starts the activity through the
 * harness rule and keeps its chrome client. The file tests ask for files with page::add as the
 * callback, take the chooser the activity started, and feed a result back, so each answer lands in
 * page in call order. A request answered by a later one gets null.
 */
package com.quavitia.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: file upload and page camera/microphone, through the chrome client MainActivity's start set. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndMediaTest {
    /**
     * Starts MainActivity through its rules and serves the URLs that the loader test builds with
     * site.url.
     */
    @Rule
    public final AppHarness site = new AppHarness();
    private MainActivity activity;
    private WebChromeClient chrome;
    /**
     * Each Uri array the file callback receives, in delivery order. A null entry is a cancelled or
     * superseded request, so tests read it by index.
     */
    private final List<Uri[]> page = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots per process: drop those of an earlier test's data directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so access is opened and the value is read with a null
        // receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Gives ACTION_IMAGE_CAPTURE a resolving activity in the shadow package manager before the
        // activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "com.example.camera.Capture")); // a camera app
        activity = site.start(site.rules(""));
        chrome = activity.webView.getWebChromeClient();
    }

    private boolean askForFiles() {
        // Null file-chooser params. The result says whether the chrome client took the request,
        // which the tests expect to be true.
        return chrome.onShowFileChooser(activity.webView, page::add, null);
    }

    /** The page's file input asks for files, and MainActivity starts the chooser. */
    private Intent pick() {
        assertTrue(askForFiles());
        return chooser();
    }

    private Intent chooser() {
        // Each call consumes the next recorded start, so each request needs exactly one matching
        // chooser() read.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private void answer(Intent chooser, int resultCode, Intent picked) {
        // Delivers the result to the activity as the reply to that chooser intent.
        shadowOf(activity).receiveResult(chooser, resultCode, picked);
    }

    private static Intent capture(Intent chooser) {
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The capture intent is the first initial intent. A null result means the chooser offers
        // no camera.
        return initial == null ? null : (Intent) initial[0];
    }

    private static final Uri DOC1 = Uri.parse("content://docs/1"), DOC2 = Uri.parse("content://docs/2");

    @Test
    public void theChromeClientHidesTheLoaderFrom96Percent() {
        WebViewClient browser = activity.webView.getWebViewClient(); // a later page starts: the loader shows
        browser.onPageCommitVisible(activity.webView, site.url("/home.html"));
        browser.onPageStarted(activity.webView, site.url("/games.html"), null);
        // At 95 the overlay is still visible after 300 ms of posted work. At 96 the same wait
        // hides it, so 96 is the threshold.
        chrome.onProgressChanged(activity.webView, 95);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, activity.pageLoadingOverlay.getVisibility());
        chrome.onProgressChanged(activity.webView, 96);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, activity.pageLoadingOverlay.getVisibility());
    }

    @Test
    public void withCameraTheChooserOffersACaptureAndPickedFilesReachThePage() {
        // With CAMERA already granted, no prompt is shown and the chooser starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Intent chooser = pick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture(chooser).getAction());
        // The photo target is the activity's cameraImageUri, which later stands in for the picked
        // file when no data comes back.
        assertEquals(activity.cameraImageUri, capture(chooser).getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Several picks arrive as ClipData, and both Uris reach the page in their clip order.
        ClipData files = ClipData.newRawUri("files", DOC1);
        files.addItem(new ClipData.Item(DOC2));
        Intent picked = new Intent();
        picked.setClipData(files);
        answer(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {DOC1, DOC2}, page.get(0));
    }

    @Test
    public void oneFileOrTheCameraPhotoReachesThePageAndAnOlderOrCancelledChooserGetsNull() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The first chooser is left unanswered. The second request gives it null at page index 0
        // before the second answer lands at index 1.
        pick();
        answer(pick(), Activity.RESULT_OK, new Intent().setData(DOC1));
        assertNull(page.get(0));
        assertArrayEquals(new Uri[] {DOC1}, page.get(1));
        Intent chooser = pick();
        // Read after this pick, because each pick sets the capture target that an empty OK result
        // resolves to.
        Uri photo = activity.cameraImageUri;
        answer(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, page.get(2));
        // A cancel gives the page null instead of leaving its callback pending.
        answer(pick(), Activity.RESULT_CANCELED, null);
        assertNull(page.get(3));
    }

    @Test
    public void withoutCameraThePermissionComesFirstAndTheChooserFollowsEitherAnswer() {
        assertTrue(askForFiles());
        // Without the permission, the request prompts for CAMERA alone and starts no chooser yet.
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granting nothing still opens the chooser, but it has no capture intent.
        AppHarness.answerPermissions(activity);
        Intent chooser = chooser();
        assertNull(capture(chooser));
        answer(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(askForFiles());
        // Granting CAMERA this time adds the capture intent.
        AppHarness.answerPermissions(activity, CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture(chooser()).getAction());
    }

    /** A page's request for camera and microphone, as the WebView hands it over. */
    private static final class MediaRequest extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse("https://games.example/"); }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void aPageGetsOnlyWhatTheUserAllowed() {
        MediaRequest cameraOnly = new MediaRequest(), neither = new MediaRequest();
        chrome.onPermissionRequest(cameraOnly);
        // The video and audio resources map to CAMERA and RECORD_AUDIO, which are asked for
        // together.
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Only CAMERA allowed: the page gets the video resource alone, and a toast reports the
        // refusal.
        AppHarness.answerPermissions(activity, CAMERA);
        assertArrayEquals(new String[] {RESOURCE_VIDEO_CAPTURE}, cameraOnly.granted);
        assertEquals(activity.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());
        chrome.onPermissionRequest(neither);
        // Nothing allowed: the request is denied and grant is never called.
        AppHarness.answerPermissions(activity);
        assertTrue(neither.denied);
        assertNull(neither.granted);
    }
}
