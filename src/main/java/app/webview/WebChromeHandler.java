/*
 * Routes the WebView's chrome events to the activity. Permission requests go to the UI thread, and
 * cancellations clear the stored request state. Near-complete progress hides the loading
 * indicator. File picking waits on camera permission. All state these callbacks write lives in the
 * activity's fields.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.quavitia.app.MainActivity;

import dispatch.ActivityRunnable;

public final class WebChromeHandler extends WebChromeClient {

    public final MainActivity activity;

    public WebChromeHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        MainActivity activity = this.activity;
        // Both the request and the activity go into the runnable, so the request is handled on the
        // main thread.
        activity.runOnUiThread(new ActivityRunnable(request, 17, activity));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        // A cancelled request also clears the pending resources and permissions, so no stale grant outlives
        // it.
        activity.permissionRequest = null;
        activity.pendingResources = new String[0];
        activity.pendingPermissions = new String[0];
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        // Treat the page as loaded once progress is nearly complete.
        if (newProgress >= 96) {
            activity.hidePageLoading();
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback,
            FileChooserParams fileChooserParams) {
        // Returning false tells the WebView this chooser request was not handled.
        if (valueCallback == null) {
            return false;
        }
        ValueCallback<Uri[]> previousCallback = activity.fileChooserCallback;
        // Answering the older callback with null cancels that chooser, so it is not left waiting
        // once it is replaced.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = valueCallback;
        // Without camera permission, opening is deferred. The flag records the waiting chooser,
        // and true is returned because the stored callback is still to be answered.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.pendingFileChooser = true;
            activity.cameraPermissionLauncher.launch("android.permission.CAMERA");
            return true;
        }
        // Once camera permission is held, openFileChooser's result is what tells the WebView
        // whether the request was handled.
        return activity.openFileChooser();
    }
}
