/*
 * Robolectric checks of standalone pieces: MaterialButtonHelper's background layering,
 * ButtonOrderComparator's ordering, CheckableSavedState's parcel round trip,
 * DefaultEventScheduler's backend check, DispatchTask kinds 1, 2 and 3, and WorkTrackerTags.TAG.
 * Collaborators are either real library objects or proxies from fake(). Each proxy appends every
 * call's method name to a shared list, so a test can assert both which calls happened and in what
 * order.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.ContextThemeWrapper;

import androidx.customview.view.AbsSavedState;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

import app.button.ButtonOrderComparator;
import app.button.CheckableSavedState;
import app.button.MaterialButtonHelper;
import app.scheduling.DefaultEventScheduler;
import app.scheduling.DispatchTask;
import app.work.WorkTrackerTags;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.firebase.messaging.EnhancedIntentService;
import com.onesignal.core.internal.application.impl.ApplicationService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Material widgets need a MaterialComponents theme, so the application context is wrapped in
     * one.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light);

    @Test
    public void helperBuildsRippleOverInsetOverTwoLayers() {
        MaterialButton button = new MaterialButton(context);
        MaterialButtonHelper helper = new MaterialButtonHelper(button, ShapeAppearanceModel.builder().build());
        helper.insetLeft = 3;
        helper.insetTop = 5;
        helper.strokeWidth = 2;
        helper.strokeColor = ColorStateList.valueOf(Color.RED);
        // With insets of 3 and 5 and a red stroke of width 2, the ripple should wrap an inset that
        // holds two shape layers; the checks below trace that structure from the outside in.
        helper.updateInternalBackground();

        assertSame(helper.rippleDrawable, button.getBackground());
        assertEquals(2, helper.rippleDrawable.getNumberOfLayers()); // content and mask
        InsetDrawable inset = (InsetDrawable) helper.rippleDrawable.getDrawable(0);
        Rect padding = new Rect();
        inset.getPadding(padding);
        // Only left and top were set, so the right and bottom insets stay 0.
        assertEquals(new Rect(3, 5, 0, 0), padding);
        assertEquals(2, ((LayerDrawable) inset.getDrawable()).getNumberOfLayers());
        // The false-argument shape carries the configured stroke, while the true-argument one gets
        // a transparent stroke.
        assertEquals(2f, helper.getShapeDrawable(false).getStrokeWidth(), 0f);
        assertSame(helper.strokeColor, helper.getShapeDrawable(false).getStrokeColor());
        assertEquals(Color.TRANSPARENT, helper.getShapeDrawable(true).getStrokeColor().getDefaultColor());
    }

    @Test
    public void comparatorPutsUncheckedThenUnpressedFirstThenIndex() {
        MaterialButtonToggleGroup group = new MaterialButtonToggleGroup(context);
        MaterialButton[] b = new MaterialButton[4];
        for (int i = 0; i < b.length; i++) {
            group.addView(b[i] = new MaterialButton(context));
        }
        b[2].setChecked(true);
        b[0].setPressed(true);
        // b[2] is checked and b[0] pressed. The expected order puts the unchecked, unpressed b[1]
        // and b[3] first, ordered by their index in the group, then the pressed b[0], then the
        // checked b[2], whatever the input order.
        List<MaterialButton> buttons = new ArrayList<>(Arrays.asList(b[3], b[2], b[1], b[0]));
        buttons.sort(new ButtonOrderComparator(group));
        assertEquals(Arrays.asList(b[1], b[3], b[0], b[2]), buttons);
    }

    @Test
    public void savedStateRoundTripsThroughCreator() {
        CheckableSavedState inner = new CheckableSavedState(AbsSavedState.EMPTY_STATE);
        // A second CheckableSavedState nested as the super state checks that the outer flag and
        // the inner flag travel separately.
        CheckableSavedState state = new CheckableSavedState(inner);
        state.checked = true;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        CheckableSavedState copy = CheckableSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.checked);
        // The inner state kept its default of false, so true here would mean the two flags were
        // mixed up.
        assertFalse(((CheckableSavedState) copy.getSuperState()).checked);
    }

    @Test
    public void schedulerPersistsOnlyForRegisteredBackend() {
        List<String> calls = new ArrayList<>();
        TransportBackend backend = fake(TransportBackend.class, calls);
        // This guard runs each critical section inline, and Runnable::run below does the same for
        // the executor, so schedule finishes before it returns.
        SynchronizationGuard guard = new SynchronizationGuard() {
            @Override
            public <T> T runCriticalSection(CriticalSection<T> section) {
                return section.execute();
            }
        };
        // The backend lookup returns a backend only for the name "known"; any other name gets
        // null.
        DefaultEventScheduler scheduler = new DefaultEventScheduler(Runnable::run,
                name -> "known".equals(name) ? backend : null,
                fake(EventStore.class, calls), fake(WorkScheduler.class, calls), guard);
        EventInternal event = EventInternal.builder().setTransportName("t").setEventMillis(1).setUptimeMillis(2)
                .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[0])).build();

        List<Exception> outcomes = new ArrayList<>();
        scheduler.schedule(TransportContext.builder().setBackendName("unknown").build(), event, outcomes::add);
        // An unregistered backend must fail before any fake is touched, and the failure is
        // reported as IllegalArgumentException through the callback.
        assertEquals(new ArrayList<String>(), calls);
        assertTrue(outcomes.get(0) instanceof IllegalArgumentException);
        scheduler.schedule(TransportContext.builder().setBackendName("known").build(), event, outcomes::add);
        // The registered path calls the backend's decorate, then the store's persist and the work
        // scheduler's schedule, the last two as DeliveryTask.execute does.
        assertEquals(Arrays.asList("decorate", "persist", "schedule"), calls);
        // The second outcome is null, which is how success is reported.
        assertEquals(Arrays.asList(outcomes.get(0), null), outcomes);
    }

    @Test
    public void intentTaskCompletesLatchWhenProcessingThrows() {
        EnhancedIntentService service = new EnhancedIntentService() {
            @Override
            public void handleIntent(Intent intent) {
                throw new IllegalStateException("boom");
            }
        };
        TaskCompletionSource<Void> latch = new TaskCompletionSource<>();
        DispatchTask task = new DispatchTask(service, new Intent(), latch, 3);
        assertThrows(IllegalStateException.class, task::run);
        // The exception escapes run, yet the completion source is complete, so whoever waits on it
        // is released even when handling fails.
        assertTrue(latch.getTask().isComplete());
    }

    @Test
    public void emojiTaskReportsTheLoadersFailureAndShutsTheExecutorDown() throws Exception {
        // emoji2's own background loader; under Robolectric no font provider answers.
        Constructor<?> loader = Class.forName("androidx.emoji2.text.EmojiCompatInitializer$BackgroundDefaultLoader")
                .getDeclaredConstructor(Context.class);
        loader.setAccessible(true);
        CompletableFuture<Throwable> failure = new CompletableFuture<>();
        EmojiCompat.MetadataRepoLoaderCallback callback = new EmojiCompat.MetadataRepoLoaderCallback() {
            @Override public void onLoaded(MetadataRepo repo) { failure.complete(null); }
            @Override public void onFailed(Throwable t) { failure.complete(t); }
        };
        ThreadPoolExecutor exec = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        // Kind 1 hands the loader its callback and executor, and the load fails here because no
        // font provider answers.
        new DispatchTask(loader.newInstance(context), callback, exec, 1).run();
        assertEquals("EmojiCompat font provider not available on this device.", failure.get(10, SECONDS).getMessage());
        // awaitTermination returns true only after shutdown and once the running task has
        // finished, so this shows the task shut the executor down.
        assertTrue(exec.awaitTermination(10, SECONDS));
    }

    @Test
    public void decorViewTaskRunsOnceAnActivityIsAvailable() {
        ApplicationService service = new ApplicationService();
        service.start(RuntimeEnvironment.getApplication());
        AtomicInteger runs = new AtomicInteger();
        // Kind 2 must not run the Runnable while no activity exists yet.
        new DispatchTask(service, (Runnable) runs::incrementAndGet, service, 2).run();
        assertEquals(0, runs.get());
        Robolectric.buildActivity(Activity.class).setup();
        // Running the main looper after an activity is set up delivers the deferred call, and the
        // count shows it ran exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
    }

    @Test
    public void workTrackerTagIsPrefixedAndCut() {
        // The full expected text is spelled out, so any change to the constant fails here.
        assertEquals("WM-WorkConstraintsTrack", WorkTrackerTags.TAG);
    }

    /** Records each call's method name; decorate returns its event unchanged, all else null. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, List<String> calls) {
        // Every call through the proxy is recorded, Object methods included, so the exact lists
        // asserted above also require that nothing else is called on the fakes.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            // Returning the event from decorate lets the scheduler go on with it; every other
            // method returns null.
            return method.getName().equals("decorate") ? args[0] : null;
        });
    }
}
