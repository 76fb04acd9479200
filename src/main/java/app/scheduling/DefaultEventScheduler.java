package app.scheduling;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class DefaultEventScheduler implements Scheduler {
    /**
     * The logger is named after TransportRuntime, so messages appear under that logger rather than
     * this class.
     */
    public static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());
    public final Executor executor;
    /**
     * DispatchTask kind 0 reads backendRegistry and synchronizer directly, so these fields stay
     * public.
     */
    public final BackendRegistry backendRegistry;
    public final EventStore eventStore;
    public final WorkScheduler workScheduler;
    public final SynchronizationGuard synchronizer;

    public DefaultEventScheduler(Executor executor, BackendRegistry backendRegistry, EventStore eventStore, WorkScheduler workScheduler, SynchronizationGuard synchronizer) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
        this.synchronizer = synchronizer;
    }

    /**
     * Runs DispatchTask kind 0 on the executor, which looks up the backend and stores the event.
     * The callback hears null once the event is stored, else the failure.
     */
    @Override
    public void schedule(TransportContext transportContext, EventInternal event, TransportScheduleCallback callback) {
        executor.execute(new DispatchTask(this, transportContext, callback, event));
    }
}
