package app.scheduling;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

// The critical section DispatchTask kind 0 runs under the scheduler's guard.
public final class DeliveryTask implements SynchronizationGuard.CriticalSection<Object> {
    public final int kind;
    public final DefaultEventScheduler scheduler;
    public final TransportContext transportContext;
    public final EventInternal event;

    /**
     * Argument order matches DispatchTask's generic constructor: kind comes last.
     */
    public DeliveryTask(DefaultEventScheduler scheduler, TransportContext transportContext, EventInternal event, int kind) {
        this.kind = kind; this.scheduler = scheduler; this.transportContext = transportContext; this.event = event;
    }

    @Override
    public Object execute() {
        // The event is stored first, then one upload attempt (attempt number 1) is scheduled for
        // its context.
        scheduler.eventStore.persist(transportContext, event);
        // Scheduling comes after persist, so any upload it starts finds the event already stored.
        scheduler.workScheduler.schedule(transportContext, 1);
        return null;
    }
}
