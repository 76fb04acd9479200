/*
 * Checks what MainActivity's start registered with OneSignal by firing OneSignal's own
 * notification events through its lifecycle service: received, will-show-in-foreground and click.
 * A received push gets an extender that sets the channel, the content intent and the picture. A
 * foreground push becomes the in-app banner with its own timer instead of a system notification.
 * Clicks load their target inside the WebView or open it outside, and the start-time notification
 * prompt reports its answer. The tests build notifications from FCM-style JSON with push().
 * OneSignal's state is process-wide, so @Before rebinds it to each test's Application and clears
 * the stored prompt answer.
 */
package com.quavitia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import app.scheduling.DispatchTask;

import com.onesignal.common.events.EventProducer;
import com.onesignal.core.activities.PermissionsActivity;
import com.onesignal.core.internal.application.IApplicationService;
import com.onesignal.core.internal.application.impl.ApplicationService;
import com.onesignal.core.internal.preferences.IPreferencesService;
import com.onesignal.core.internal.time.ITime;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.internal.*;
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Base64;

import kotlin.Unit;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.JobKt;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: OneSignal's own events, through its own services, to what MainActivity's start joined. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Rule
    public final AppHarness site = new AppHarness();

    @Before
    public void giveOneSignalThisApplication() throws Exception {
        // OneSignal outlives the Application of each test: give it this one, as a new process would.
        Context app = RuntimeEnvironment.getApplication();
        // The service is restarted only when it holds another test's context, so its start runs at
        // most once per Application.
        ApplicationService oneSignalApp = (ApplicationService) AppHarness.oneSignalService(IApplicationService.class);
        if (oneSignalApp.getAppContext() != app) oneSignalApp.start(app);
        // A new install has not answered the notification prompt yet: OneSignal's cache may hold an earlier test's yes.
        AppHarness.oneSignalService(IPreferencesService.class).saveBool("OneSignal", "USER_RESOLVED_PERMISSION_" + Manifest.permission.POST_NOTIFICATIONS, false);
    }

    /** OneSignal's notification parsed from an FCM payload with this additional data (keys and values). */
    private static Notification push(String title, String body, String... data) throws Exception {
        // data is read as key/value pairs, two at a time, so an odd count throws on the missing
        // value. For example ("url", X) gives {"url": X}.
        JSONObject additional = new JSONObject();
        for (int i = 0; i < data.length; i += 2) additional.put(data[i], data[i + 1]);
        // As in an FCM payload, "custom" is a JSON string, not an object: "i" holds the
        // notification id and "a" the additional data.
        String custom = new JSONObject().put("i", "n1").put("a", additional).toString();
        JSONObject payload = new JSONObject().put("title", title).put("alert", body).put("custom", custom);
        return new Notification(payload, AppHarness.oneSignalService(ITime.class));
    }

    private static INotificationLifecycleService lifecycle() throws Exception {
        return AppHarness.oneSignalService(INotificationLifecycleService.class);
    }

    /**
     * The extension may call preventDefault on this event, and the tests read that afterwards.
     */
    private static void showInForeground(Notification push) throws Exception {
        lifecycle().externalNotificationWillShowInForeground(new NotificationWillDisplayEvent(push));
    }

    /** The last step of OneSignal's notificationOpened: its click event to the click listeners. */
    @SuppressWarnings("unchecked")
    private static void click(Notification push, String actionId) throws Exception {
        Object service = lifecycle();
        // OneSignal exposes no way to fire a click, so its private listener field is read by
        // reflection. If the library renames that field, getDeclaredField throws
        // NoSuchFieldException.
        Field listeners = service.getClass().getDeclaredField("extOpenedCallback");
        listeners.setAccessible(true);
        // Only the action id is given; the result's URL is null, so the target must come from the
        // additional data.
        NotificationClickEvent event = new NotificationClickEvent(push, new NotificationClickResult(actionId, null));
        ((EventProducer<INotificationClickListener>) listeners.get(service)).fire(listener -> {
            listener.onClick(event);
            return Unit.INSTANCE;
        });
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pushBuildsOnTheAppChannelWithTheTargetIntentAndTheServedPicture() throws Exception {
        // The extender downloads the image URL, so the harness serves a small PNG at that path.
        site.files.put("/pic.png", Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAC0lEQVR42mNgwAQAABQAAe5aaQkAAAAASUVORK5CYII="));
        MainActivity activity = site.start(site.rules(""));
        Notification push = push("Win", "Spin now", "url", site.url("/promo.html"), "open_mode", "external", "image", site.url("/pic.png"));
        // The received event is what makes the extension install its extender on the notification.
        lifecycle().externalRemoteNotificationReceived(new NotificationReceivedEvent(activity.getApplicationContext(), push));
        // The system notification OneSignal builds, with the extender the extension set.
        android.app.Notification shown = push.getNotificationExtender().extend(new NotificationCompat.Builder(activity, "fcm_fallback")).build();
        // The app's channel replaces the fallback channel given to the builder.
        assertEquals("topgaming_alerts_v1", shown.getChannelId());
        // The tap opens MainActivity with the NOTIFICATION_OPEN action, and the target URL and
        // open mode travel as extras.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, MainActivity.class), open.getComponent());
        assertEquals("com.quavitia.app.NOTIFICATION_OPEN", open.getAction());
        assertEquals(site.url("/promo.html"), open.getStringExtra("topgaming_notification_url"));
        assertEquals("external", open.getStringExtra("topgaming_notification_open_mode"));
        assertEquals(3, ((Bitmap) shown.extras.getParcelable(android.app.Notification.EXTRA_PICTURE)).getWidth()); // the 3x2 PNG
    }

    @Test
    public void aForegroundPushShowsTheBannerUntil5_2sAfterTheLatest() throws Exception {
        MainActivity activity = site.start(site.rules(""));
        // A first push at 0 ms would end its banner at 5.2 s, and the second push comes at 3.0 s.
        showInForeground(push("One", "1"));
        idle(3000);
        NotificationWillDisplayEvent event = new NotificationWillDisplayEvent(push("Win", "Spin now", "url", site.url("/a.html"), "cta", "Play"));
        lifecycle().externalNotificationWillShowInForeground(event);
        // preventDefault stops OneSignal from posting a system notification, and the banner shows
        // the push instead, with the cta text as the button label.
        assertTrue(event.isPreventDefault());
        assertEquals("Win", activity.inAppNotificationTitle.getText().toString());
        assertEquals("Spin now", activity.inAppNotificationMessage.getText().toString());
        assertEquals("Play", activity.inAppNotificationAction.getText().toString());
        // At 8.1 s the banner is still up, because the 5.2 s count restarted at 3.0 s. By 8.4 s it
        // is gone, past the 8.2 s deadline.
        idle(5100);
        assertEquals(View.VISIBLE, activity.inAppNotificationBanner.getVisibility());
        idle(300);
        assertEquals(View.GONE, activity.inAppNotificationBanner.getVisibility());
    }

    @Test
    public void blankTextsFallBackTheActionNeedsATargetAndATapOpensIt() throws Exception {
        MainActivity activity = site.start(site.rules(""));
        // A blank title and an empty body fall back to the default texts. Because a URL is
        // present, the action shows with the default "open" label.
        showInForeground(push(" ", "", "url", "https://youtu.be/xyz"));
        assertEquals(activity.getString(R.string.in_app_notification_default_title), activity.inAppNotificationTitle.getText().toString());
        assertEquals(activity.getString(R.string.in_app_notification_default_message), activity.inAppNotificationMessage.getText().toString());
        assertEquals(activity.getString(R.string.in_app_notification_open), activity.inAppNotificationAction.getText().toString());
        assertEquals(View.VISIBLE, activity.inAppNotificationAction.getVisibility());
        // The icon to fetch follows the picture rules of the extension: a YouTube target's thumbnail.
        assertEquals("https://img.youtube.com/vi/xyz/hqdefault.jpg", activity.inAppNotificationIcon.getTag());
        // Tapping the banner loads the target in the WebView, even though it is on another host.
        activity.inAppNotificationBanner.performClick();
        assertEquals("https://youtu.be/xyz", activity.webView.getUrl());
        // A push without a URL hides the action button.
        showInForeground(push("News", "Read"));
        assertEquals(View.GONE, activity.inAppNotificationAction.getVisibility());
    }

    @Test
    public void aClickedActionOpensItsOwnUrlInside() throws Exception {
        MainActivity activity = site.start(site.rules(""));
        // With action id "buy" the buy_url value is loaded, not url.
        click(push("Sale", "50% off", "url", site.url("/news.html"), "buy_url", site.url("/shop.html")), "buy");
        assertEquals(site.url("/shop.html"), activity.webView.getUrl());
    }

    @Test
    public void externalTargetsGoOutsideAndANewIntentOpensItsTarget() throws Exception {
        MainActivity activity = site.start(site.rules(""));
        // A null action id uses url. Because open_mode is external, a view intent is started and
        // the WebView stays on the home page.
        click(push("News", "Read", "url", "https://news.example/a", "open_mode", "external"), null);
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/a", outside.getDataString());
        assertEquals(site.url("/home.html"), activity.webView.getUrl());
        // A new intent with only the URL extra and no action still loads that URL inside.
        Intent open = new Intent(activity, MainActivity.class).putExtra("topgaming_notification_url", site.url("/promo.html"));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, open);
        assertEquals(site.url("/promo.html"), activity.webView.getUrl());
    }

    private MainActivity startAndAnswerTheNotificationPrompt(boolean allow) throws Exception {
        return startAndAnswerTheNotificationPrompt(allow, false);
    }

    /** Starts the app with notifications off; the user answers OneSignal's system prompt, or DispatchTask kind 4 hands the answer in. */
    private MainActivity startAndAnswerTheNotificationPrompt(boolean allow, boolean throughDispatchTask) throws Exception {
        // With notifications off, OneSignal asks for permission when the activity starts.
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(false);
        MainActivity activity = site.start(site.rules(""));
        // OneSignal 5 starts its PermissionsActivity, which asks Android for POST_NOTIFICATIONS, and waits.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        // The captured intent is run as the PermissionsActivity, which must have asked for
        // POST_NOTIFICATIONS.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, prompt).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        // The notification manager is set to report the same state as the answer that is about to
        // be given.
        shadowOf(notifications).setNotificationsEnabled(allow);
        if (throughDispatchTask) {
            // The answer reaches the waiting activity through DispatchTask kind 4 with matching
            // permission and result arrays, or else the harness delivers it.
            new DispatchTask(permissions, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}, 4).run();
        } else {
            AppHarness.answerPermissions(permissions, allow ? Manifest.permission.POST_NOTIFICATIONS : "");
        }
        idle(500); // PermissionsActivity reports the answer 500 ms later
        // requestPermission, launched from onCreate, has run to its end.
        AppHarness.idleUntil(() -> SequencesKt.none(JobKt.getJob(activity.coroutineScope.getCoroutineContext()).getChildren()));
        return activity;
    }

    @Test
    public void aRefusedNotificationPermissionAtStartShowsTheSettingsToast() throws Exception {
        MainActivity activity = startAndAnswerTheNotificationPrompt(false);
        // A refusal at start shows the toast that points to the settings.
        assertEquals(activity.getString(R.string.allow_notifications_in_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dispatchTaskKind4HandsBothAnswersToTheWaitingPrompt() throws Exception {
        // The refused run shows the settings toast. The allowed run in the same test adds no
        // toast, so the count stays 1.
        startAndAnswerTheNotificationPrompt(false, true);
        assertEquals(1, ShadowToast.shownToastCount()); // refused: the settings toast
        startAndAnswerTheNotificationPrompt(true, true);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aLaterStartInTheSameProcessGetsItsOwnAnswer() throws Exception {
        startAndAnswerTheNotificationPrompt(false);
        // The second start in the same process reports its own grant, not the first start's
        // refusal, so only one toast is counted.
        startAndAnswerTheNotificationPrompt(true);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
