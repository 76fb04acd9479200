/*
 * Names the Firebase EventHandler contract in this package, adding no members.
 */
package app.events;

import com.google.firebase.events.EventHandler;

public interface EventSink extends EventHandler {}
