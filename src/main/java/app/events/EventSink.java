package app.events;

/**
 * Marker type joining EventHandler, adding no members of its own.
 */
public interface EventSink extends com.google.firebase.events.EventHandler {}
