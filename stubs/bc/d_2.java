// Stand-in for the host engine's event channel, which loads this plug-in and is not served by any
// registry. Only the sink that BufferedEventSink implements and hands events to is here.
package bc;

public final class d_2 {

    /** The host's event sink: one event, an error, or the end of the stream. */
    public interface b_2 {
        void a(Object event);

        void b(String code, String message, Object details);

        void c();
    }
}
