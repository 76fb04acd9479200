package dispatch;

import android.webkit.PermissionRequest;

import app.webview.NotificationTarget;

import com.quavitia.app.MainActivity;

import java.util.ArrayList;

/**
 * Runs one activity action on the UI thread, chosen by code: 16 opens a notification target, 17
 * takes a page's camera or microphone request and asks for the Android permissions it needs.
 */
public final class ActivityRunnable implements Runnable {

    public final Object first;

    public final int code;

    public final Object second;

    public ActivityRunnable(Object first, int code, Object second) {
        this.first = first;
        this.code = code;
        this.second = second;
    }

    @Override
    public final void run() {
        // Every code other than 16 takes the permission path. Then first must be the
        // PermissionRequest and second the activity, which is the reverse of code 16's order.
        if (code == 16) {
            ((MainActivity) first).handleNotificationTarget((NotificationTarget) second);
            return;
        }
        PermissionRequest request = (PermissionRequest) first;
        MainActivity activity = (MainActivity) second;
        String[] resources = request.getResources();
        ArrayList<String> permissions = new ArrayList<>();
        // Resources other than video or audio add no permission. If none match, an empty array is
        // launched.
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.CAMERA");
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.RECORD_AUDIO");
            }
        }
        // Stored before launching, so the result handler finds the request and its resources.
        activity.permissionRequest = request;
        activity.pendingResources = resources;
        // For example, video plus audio gives [CAMERA, RECORD_AUDIO].
        activity.pendingPermissions = permissions.toArray(new String[0]);
        // The answer reaches ActivityResultHandler code 3, which grants or denies the request.
        activity.permissionLauncher.launch(activity.pendingPermissions);
    }
}
