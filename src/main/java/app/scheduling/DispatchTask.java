/*
 * Runs one of several small jobs chosen by an integer kind, with three untyped slots whose runtime
 * types depend on that kind. Kind 0 looks up the event's transport backend, lets it decorate the
 * event, runs a DeliveryTask inside the scheduler's synchronization guard and reports the outcome
 * to the callback. Other kinds handle an intent and then release a waiting task, load emoji
 * metadata and then shut its executor, wait for a ready activity, replay permission results, or
 * fill and animate an in-app notification banner. All state sits in final fields set once by a
 * constructor, and run() only reads them.
 */
package app.scheduling;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

import app.webview.InAppIconUpdater;
import app.webview.NotificationTarget;
import app.webview.OverlayResetTask;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.EnhancedIntentService;
import com.onesignal.common.AndroidUtils;
import com.onesignal.core.activities.PermissionsActivity;
import com.onesignal.core.internal.application.ActivityLifecycleHandlerBase;
import com.onesignal.core.internal.application.impl.ApplicationService;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import com.quavitia.app.MainActivity;
import com.quavitia.app.R;

import java.util.concurrent.ThreadPoolExecutor;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

// Runs one of several small tasks; kind selects which body of run() is used.
public final class DispatchTask implements Runnable {
    /**
     * Values 0 to 4 pick their own branches; any other value, negative ones included, falls
     * through to the default banner branch.
     */
    public final int kind;
    /**
     * The slots are cast in run(), not in the constructors, so a wrong pairing of kind and slot
     * types shows up only as a ClassCastException when run() executes.
     */
    public final Object target;   // DefaultEventScheduler | MetadataRepoLoader | ApplicationService | EnhancedIntentService | PermissionsActivity | MainActivity
    public final Object payload;  // TransportContext | MetadataRepoLoaderCallback | Runnable | Intent | String[] | INotificationWillDisplayEvent
    public final Object extra;    // EventInternal | ThreadPoolExecutor | ApplicationService | TaskCompletionSource | int[] | NotificationTarget
    /**
     * The general constructor sets this to null, so only the kind 0 branch may use it.
     */
    public final TransportScheduleCallback callback; // kind 0 only

    /**
     * Kind 0: the scheduler, the event's transport context and its encoded record, and the
     * callback told how scheduling ended.
     */
    public DispatchTask(DefaultEventScheduler scheduler, TransportContext transportContext, TransportScheduleCallback callback, EventInternal encoded) {
        kind = 0; target = scheduler; payload = transportContext; extra = encoded;
        this.callback = callback;
    }

    /**
     * Serves every kind except 0; kind 0 must come through the other constructor because its
     * branch calls the callback.
     */
    public DispatchTask(Object target, Object payload, Object extra, int kind) {
        this.kind = kind; this.target = target; this.payload = payload; this.extra = extra;
        callback = null;
    }

    @Override
    public void run() {
        // The order of the cases has no effect; only the value of kind picks the branch.
        switch (kind) {
            case 0: {
                TransportContext transportContext = (TransportContext) payload;
                String backendName = transportContext.getBackendName();
                EventInternal encoded =
                        (EventInternal) extra;
                DefaultEventScheduler scheduler = (DefaultEventScheduler) target;
                // Every failure is logged and handed to the callback, so run() never throws from this branch.
                try {
                    // The backend is looked up by the event's name; an unknown name logs a warning
                    // and fails the callback.
                    TransportBackend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String msg = "Transport backend '" + backendName + "' is not registered";
                        DefaultEventScheduler.logger.warning(msg);
                        // The exception is handed to the callback, not thrown; the event is not scheduled.
                        callback.onSchedule(new IllegalArgumentException(msg));
                    } else {
                        // The decorated event, not the encoded one passed in, is the one handed on
                        // to the delivery task.
                        EventInternal eventToSchedule = backend.decorate(encoded);
                        SynchronizationGuard synchronizer = scheduler.synchronizer;
                        // The DeliveryTask is built with kind 0 and runs inside the guard's
                        // critical section, so its work happens under the scheduler's
                        // synchronizer.
                        DeliveryTask task = new DeliveryTask(scheduler, transportContext, eventToSchedule, 0);
                        synchronizer.runCriticalSection(task);
                        // Success is reported only after the critical section returns normally; if
                        // it throws, the catch below reports that exception instead.
                        callback.onSchedule(null);
                    }
                } catch (Exception ex) {
                    // A null message still builds a string, for example "Error scheduling event
                    // null".
                    DefaultEventScheduler.logger.warning("Error scheduling event " + ex.getMessage());
                    callback.onSchedule(ex);
                }
                break;
            }
            case 3: {
                EnhancedIntentService service = (EnhancedIntentService) target;
                Intent intent = (Intent) payload;
                TaskCompletionSource<?> latch = (TaskCompletionSource<?>) extra;
                // The latch gets its null result in finally, so anything waiting on its task is
                // released even when handleIntent throws; that exception still leaves run().
                try {
                    service.handleIntent(intent);
                } finally {
                    latch.setResult(null);
                }
                break;
            }
            case 1: {
                EmojiCompat.MetadataRepoLoader loader = (EmojiCompat.MetadataRepoLoader) target;
                EmojiCompat.MetadataRepoLoaderCallback callback = (EmojiCompat.MetadataRepoLoaderCallback) payload;
                ThreadPoolExecutor exec = (ThreadPoolExecutor) extra;
                // The loader loads the default font config for its context; the executor is shut
                // down once loading has ended either way.
                loader.load(new EmojiCompat.MetadataRepoLoaderCallback() {
                    @Override
                    public void onLoaded(MetadataRepo repo) {
                        try {
                            callback.onLoaded(repo);
                        } finally {
                            // In finally, so the executor is shut even if the caller's onLoaded
                            // throws; shutdown lets running work finish and only refuses new
                            // tasks.
                            exec.shutdown();
                        }
                    }

                    @Override
                    public void onFailed(Throwable t) {
                        try {
                            callback.onFailed(t);
                        } finally {
                            exec.shutdown();
                        }
                    }
                });
                break;
            }
            case 2: {
                ApplicationService service =
                        (ApplicationService) target;
                Runnable runnable = (Runnable) payload;
                // Handlers are added to and removed from target, while the decor-view wait goes
                // through extra; both slots are cast to ApplicationService and need not be the
                // same instance.
                ApplicationService appService =
                        (ApplicationService) extra;
                // Waits for an available activity, once; runs when its decor view is ready, else
                // waits for that view again.
                service.addActivityLifecycleHandler(new ActivityLifecycleHandlerBase() {
                    @Override
                    public void onActivityAvailable(Activity activity) {
                        // Removed before the runnable runs, so later activity events do not start
                        // it a second time.
                        service.removeActivityLifecycleHandler(this);
                        if (AndroidUtils.INSTANCE.isActivityFullyReady(activity)) runnable.run();
                        else appService.decorViewReady(activity, runnable);
                    }
                });
                break;
            }
            case 4: {
                PermissionsActivity activity = (PermissionsActivity) target;
                String[] permissions = (String[]) payload;
                int[] grantResults = (int[]) extra;
                // The results are passed on with the activity's own request-code constant rather
                // than a code taken from the slots.
                activity.onRequestPermissionsResult(PermissionsActivity.ONESIGNAL_PERMISSION_REQUEST_CODE, permissions, grantResults);
                break;
            }
            default: {
                // Fills and slides in the in-app notification banner, then schedules its hiding.
                MainActivity activity = (MainActivity) target;
                INotificationWillDisplayEvent evt = (INotificationWillDisplayEvent) payload;
                // This local shadows the target field, so from here on target means the
                // notification target, not the activity.
                NotificationTarget target = (NotificationTarget) extra;
                String rawTitle = evt.getNotification().getTitle();
                String rawBody  = evt.getNotification().getBody();
                TextView titleView = activity.inAppNotificationTitle;
                // A null or blank title, for example "   ", falls back to the default title
                // string; the body below follows the same rule with its own default.
                titleView.setText(rawTitle != null && !StringsKt.isBlank(rawTitle) ? rawTitle
                        : activity.getString(R.string.in_app_notification_default_title));
                TextView bodyView = activity.inAppNotificationMessage;
                bodyView.setText(rawBody != null && !StringsKt.isBlank(rawBody) ? rawBody
                        : activity.getString(R.string.in_app_notification_default_message));
                // Replaces whatever target an earlier banner left on the activity.
                activity.inAppNotificationTarget = target;
                String iconUrl = target.imageUrl;
                // Surrounding spaces are trimmed before the http check and null becomes empty, so
                // a null or blank URL takes the else branch.
                String safeIconUrl = iconUrl != null ? StringsKt.trim(iconUrl).toString() : null;
                if (safeIconUrl == null) safeIconUrl = "";
                if (!StringsKt.isBlank(safeIconUrl) && MainActivity.isHttpUrl(safeIconUrl)) {
                    ImageView icon = activity.inAppNotificationIcon;
                    // The view is tagged with the same trimmed URL given to the icon updater, and
                    // the placeholder is shown until that work changes it.
                    icon.setTag(safeIconUrl);
                    icon.setImageResource(R.drawable.ic_banner_notification);
                    // Launched in the activity's coroutine scope, so run() returns without waiting
                    // for the icon.
                    BuildersKt.launch(activity.coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            new InAppIconUpdater(activity, safeIconUrl));
                } else {
                    ImageView icon = activity.inAppNotificationIcon;
                    // Clearing the tag keeps an earlier banner's URL from staying on the icon
                    // view.
                    icon.setTag(null);
                    icon.setImageResource(R.drawable.ic_banner_notification);
                }
                String deepLinkUrl = target.url;
                // With no usable action URL, the action view is hidden.
                if (deepLinkUrl == null || StringsKt.isBlank(deepLinkUrl)) {
                    View actionView = activity.inAppNotificationAction;
                    actionView.setVisibility(View.GONE);
                } else {
                    TextView actionView = activity.inAppNotificationAction;
                    String label = target.buttonLabel;
                    // A blank button label falls back to the default open string.
                    actionView.setText(StringsKt.isBlank(label)
                            ? activity.getString(R.string.in_app_notification_open) : label);
                    actionView.setVisibility(View.VISIBLE);
                }
                Handler handler = activity.mainHandler;
                OverlayResetTask hideRunnable = activity.bannerHideRunnable;
                // Any hide still pending from an earlier banner is cancelled first, so the new
                // banner gets its full time instead of the old timer.
                handler.removeCallbacks(hideRunnable);
                View banner = activity.inAppNotificationBanner;
                // Starts 56 dp above its resting place and fully transparent, then slides down and
                // fades in over 220 ms with deceleration.
                banner.setTranslationY(-activity.dp(56));
                banner.setAlpha(0.0f);
                banner.setVisibility(View.VISIBLE);
                banner.animate()
                        .translationY(0.0f).alpha(1.0f).setDuration(220L)
                        .setInterpolator(new DecelerateInterpolator()).start();
                // The hide is posted 5200 ms from now, which leaves the banner fully shown for
                // about 4980 ms after the 220 ms entrance ends.
                handler.postDelayed(hideRunnable, 5200L);
                break;
            }
        }
    }
}
