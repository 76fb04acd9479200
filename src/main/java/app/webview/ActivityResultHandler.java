/*
 * Receives activity results and tells three jobs apart by requestType. Type 2 delivers picked or
 * captured files to a waiting WebView file chooser callback. Type 3 turns a permission result map
 * into a grant or deny of a pending WebView PermissionRequest. Any other value reopens the file
 * chooser if one was waiting. Each branch reads and then clears shared fields on MainActivity, so
 * those fields must be set before the matching launch.
 */
package app.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import com.quavitia.app.MainActivity;
import com.quavitia.app.R;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityResultHandler implements ActivityResultCallback {

    public final int requestType;

    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int requestType) {
        this.requestType = requestType;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object obj) {
        MainActivity activity = this.activity;
        switch (requestType) {
            case 2:
                ActivityResult result = (ActivityResult) obj;
                ValueCallback valueCallback = activity.fileChooserCallback;
                // No chooser is waiting, so the camera URI is dropped and a later chooser does not
                // pick it up.
                if (valueCallback == null) {
                    activity.cameraImageUri = null;
                    return;
                }
                ArrayList uris = new ArrayList();
                // Any result code other than RESULT_OK hands back no files.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    ClipData clipData = intent != null ? intent.getClipData() : null;
                    // ClipData carries multi-select results, while a single pick arrives through
                    // getData instead; items without a URI are skipped.
                    if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        for (int index = 0; index < itemCount; index++) {
                            ClipData.Item itemAt = clipData.getItemAt(index);
                            Uri uri = itemAt != null ? itemAt.getUri() : null;
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                    } else if (intent != null) {
                        Uri data = intent.getData();
                        if (data != null) {
                            uris.add(data);
                        }
                    }
                    // Nothing picked: use the photo taken with the camera, if any
                    if (uris.isEmpty()) {
                        Uri cameraUri = activity.cameraImageUri;
                        if (cameraUri != null) {
                            uris.add(cameraUri);
                        }
                    }
                }
                // An empty list becomes null, which the WebView file chooser callback takes as a
                // cancel.
                if (uris.isEmpty()) {
                    uris = null;
                }
                Uri[] uriArray = uris != null ? (Uri[]) uris.toArray(new Uri[0]) : null;
                valueCallback.onReceiveValue(uriArray);
                // Both fields are cleared after each delivery, so the callback is answered once
                // and the next chooser starts fresh.
                activity.fileChooserCallback = null;
                activity.cameraImageUri = null;
                return;
            case 3:
                Map map = (Map) obj;
                String[] permissions = activity.pendingPermissions;
                ArrayList denied = new ArrayList();
                for (String permission : permissions) {
                    // A permission counts as denied unless its map entry is exactly TRUE, so a
                    // missing key is also denied.
                    if (!Intrinsics.areEqual(map.get(permission), Boolean.TRUE)) {
                        denied.add(permission);
                    }
                }
                String[] resources = activity.pendingResources;
                ArrayList granted = new ArrayList();
                // Audio and video capture are granted only while RECORD_AUDIO or CAMERA is held,
                // and any other resource passes through unchecked. Example: [audio, video] with
                // only RECORD_AUDIO held grants [audio].
                for (String resource : resources) {
                    if (Intrinsics.areEqual(resource, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            continue;
                        }
                    } else if ((Intrinsics.areEqual(resource, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }
                    granted.add(resource);
                }
                String[] grantedResources = (String[]) granted.toArray(new String[0]);
                // With nothing to grant, the request is denied rather than granted with an empty
                // array.
                if (grantedResources.length == 0) {
                    PermissionRequest permissionRequest = activity.permissionRequest;
                    if (permissionRequest != null) {
                        permissionRequest.deny();
                    }
                } else {
                    PermissionRequest permissionRequest = activity.permissionRequest;
                    if (permissionRequest != null) {
                        permissionRequest.grant(grantedResources);
                    }
                }
                // The toast follows the runtime permission answers in the map, not the list of
                // resources that were granted.
                if (!denied.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show();
                }
                // Reset to empty arrays rather than null, so the loops above run safely on the
                // next request.
                activity.permissionRequest = null;
                activity.pendingResources = new String[0];
                activity.pendingPermissions = new String[0];
                return;
            default:
                // The result object is ignored here; the flag is cleared before opening, so one
                // pending request reopens the chooser at most once.
                boolean wasPending = activity.pendingFileChooser;
                activity.pendingFileChooser = false;
                if (wasPending) {
                    activity.openFileChooser();
                    return;
                }
                return;
        }
    }
}
