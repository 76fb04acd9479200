package app.scheduling;

import app.backends.BackendRegistry;
import app.runtime.EventRuntime;
import app.store.EventStore;
import app.sync.Synchronizer;
import app.work.WorkScheduler;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class DefaultEventScheduler implements EventScheduler {
    /**
     * The logger is named after EventRuntime, so messages appear under that logger rather than
     * this class.
     */
    public static final Logger logger = Logger.getLogger(EventRuntime.class.getName());
    public final Executor executor;
    /**
     * DispatchTask kind 0 reads backendRegistry and synchronizer directly, so these fields stay
     * public.
     */
    public final BackendRegistry backendRegistry;
    public final EventStore eventStore;
    public final WorkScheduler workScheduler;
    public final Synchronizer synchronizer;

    public DefaultEventScheduler(Executor executor, BackendRegistry backendRegistry, EventStore eventStore, WorkScheduler workScheduler, Synchronizer synchronizer) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
        this.synchronizer = synchronizer;
    }

}
