/*
 * Queues events in arrival order until a delegate is set, then forwards them in that same order:
 * ErrorEvent entries go to the delegate's b, EndOfStreamEvent to its c, and everything else to its
 * a. Once c() has run, every later event is dropped.
 */
package io.flutter.plugins.videoplayer;

import bc.d_2;

import java.util.ArrayList;

final class BufferedEventSink implements d_2.b_2 {
    private d_2.b_2 delegate;
    private final ArrayList<Object> pendingEvents = new ArrayList<>();
    private boolean endOfStream = false;

    static class EndOfStreamEvent {
    }

    private static class ErrorEvent {
        String code;
        String message;
        Object details;

        ErrorEvent(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    private void bufferEvent(Object event) {
        if (endOfStream) {
            return;
        }
        pendingEvents.add(event);
    }

    private void flushEvents() {
        if (delegate == null) {
            return;
        }
        for (Object event : pendingEvents) {
            if (event instanceof EndOfStreamEvent) {
                delegate.c();
            } else if (event instanceof ErrorEvent) {
                ErrorEvent errorEvent = (ErrorEvent) event;
                delegate.b(errorEvent.code, errorEvent.message, errorEvent.details);
            } else {
                delegate.a(event);
            }
        }
        // The queue is cleared only after a full pass; with a null delegate nothing is forwarded
        // and the queue keeps growing.
        pendingEvents.clear();
    }

    @Override
    public void a(Object object) {
        bufferEvent(object);
        flushEvents();
    }

    @Override
    public void b(String errorCode, String errorMessage, Object errorDetails) {
        bufferEvent(new ErrorEvent(errorCode, errorMessage, errorDetails));
        flushEvents();
    }

    @Override
    public void c() {
        bufferEvent(new EndOfStreamEvent());
        flushEvents();
        // Set after flushing, so the end marker itself is still queued and any later a, b or c
        // call is dropped.
        endOfStream = true;
    }

    /**
     * Setting a delegate flushes everything queued so far; setting null stops forwarding until a
     * delegate is set again.
     */
    public void setDelegate(d_2.b_2 delegate) {
        this.delegate = delegate;
        flushEvents();
    }
}
