/*
 * Starts MainActivity through Robolectric's full lifecycle and checks what startup leaves behind.
 * That covers the manifest's application class with its OneSignal and channel setup, a resumed
 * activity with its WebView clients in place, and the splash still showing. It also checks that
 * OneSignal's lifecycle producers have subscribers.
 */
package com.quavitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;

import app.webview.PageWebViewClient;
import app.webview.WebChromeHandler;

import com.onesignal.OneSignal;
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startsThroughItsApplicationAndManifest() throws Exception {
        // Frames don't move the clock, so the splash's 2.6 s have not passed.
        ShadowChoreographer.setPaused(true);
        // setup runs create, start, postCreate, resume and visible. Robolectric creates the
        // manifest's application first, so MainApplication.onCreate has already run by then.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(OneSignal.isInitialized());
        // The channel ID must match the literal in MainApplication.onCreate.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("topgaming_alerts_v1"));
        assertEquals(androidx.lifecycle.Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        // The WebView client is read back through Robolectric's shadow.
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof PageWebViewClient);
        assertTrue(activity.webView.getWebChromeClient() instanceof WebChromeHandler);
        assertEquals(View.VISIBLE, activity.splashContainer.getVisibility());
        // OneSignal hands foreground and click events to the listeners MainActivity added.
        assertTrue(AppHarness.oneSignalHas(INotificationLifecycleService.class, "extWillShowInForegroundCallback"));
        // The fields are looked up by name through reflection, so a producer renamed in the SDK
        // fails here with NoSuchFieldException instead of a false result.
        assertTrue(AppHarness.oneSignalHas(INotificationLifecycleService.class, "extOpenedCallback"));
    }
}
