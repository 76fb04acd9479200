package app.webview;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.quavitia.app.MainActivity;
import com.quavitia.app.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Handles one activity result, chosen by requestType: 2 is the file chooser, 3 is WebView
 * permissions, anything else resumes a waiting chooser.
 */
public final class ActivityResultHandler implements p0.i, p0.j, e.b_2 {

    public final int requestType;

    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int requestType) {
        this.requestType = requestType;
        this.activity = activity;
    }

    @Override
    public void a(Object obj) {
        MainActivity activity = this.activity;
        switch (requestType) {
            case 2:
                e.a_2 result = (e.a_2) obj;
                ValueCallback valueCallback = activity.fileChooserCallback;
                // No page is waiting for files, so only the camera uri is cleared.
                if (valueCallback == null) {
                    activity.cameraImageUri = null;
                    return;
                }
                ArrayList uris = new ArrayList();
                // -1 is Activity.RESULT_OK; any other result code hands back no files.
                if (result.h == -1) {
                    Intent intent = result.i;
                    ClipData clipData = intent != null ? intent.getClipData() : null;
                    // Multiple selection comes back as ClipData; a single pick comes back as
                    // getData.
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
                // An empty list becomes null so the page gets null and not an empty array.
                if (uris.isEmpty()) {
                    uris = null;
                }
                Uri[] uriArray = uris != null ? (Uri[]) uris.toArray(new Uri[0]) : null;
                valueCallback.onReceiveValue(uriArray);
                // The callback is cleared after one use, so the same chooser is never answered
                // twice.
                activity.fileChooserCallback = null;
                activity.cameraImageUri = null;
                return;
            case 3:
                Map map = (Map) obj;
                String[] permissions = activity.pendingPaths;
                ArrayList denied = new ArrayList();
                for (String permission : permissions) {
                    // Missing entries count as denied, since only Boolean.TRUE passes.
                    if (!O2.h_2.a(map.get(permission), Boolean.TRUE)) {
                        denied.add(permission);
                    }
                }
                String[] resources = activity.pendingHosts;
                ArrayList granted = new ArrayList();
                // Audio and video resources are granted only when the matching Android permission
                // is held; other resources always pass.
                for (String resource : resources) {
                    if (O2.h_2.a(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
                        if (D.f.a(activity, "android.permission.RECORD_AUDIO") != 0) {
                            continue;
                        }
                    } else if ((O2.h_2.a(resource, "android.webkit.resource.VIDEO_CAPTURE")) && D.f.a(activity, "android.permission.CAMERA") != 0) {
                        continue;
                    }
                    granted.add(resource);
                }
                String[] grantedResources = (String[]) granted.toArray(new String[0]);
                // With none left the whole request is denied, so the page is not left waiting.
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
                if (!denied.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show();
                }
                // Pending state is reset even when the request is null, so the next request starts
                // empty.
                activity.permissionRequest = null;
                activity.pendingHosts = new String[0];
                activity.pendingPaths = new String[0];
                return;
            default:
                boolean wasPending = activity.pendingRedirect;
                // The flag is cleared before the chooser opens, so each pending request opens it
                // at most once.
                activity.pendingRedirect = false;
                if (wasPending) {
                    activity.openFileChooser();
                    return;
                }
                return;
        }
    }
}
