/*
 * Tests the events a VideoPlayer hands its host. Events raised before any sink is set are held and
 * delivered in order once one is set. A playback error arrives as a VideoError. A null delegate
 * holds deliveries back, and anything passed after the end of the stream is not delivered.
 */
package io.flutter.plugins.videoplayer;

import static io.flutter.plugins.videoplayer.Host.CLIP;
import static io.flutter.plugins.videoplayer.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerEventsTest {

    @Test
    public void eventsSentBeforeTheHostListensArriveInOrderOnceItDoes() throws Exception {
        Host host = new Host();
        VideoPlayer player = host.newPlayer(CLIP, null);
        player.play();
        assertTrue(runUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_ENDED, 10000));
        // The whole clip has played with no sink set, so nothing has reached the host yet.
        assertTrue(host.received.isEmpty());

        // Setting the sink delivers both held events at once: initialized, then completed.
        player.setEventSink(host.sink);
        assertEquals(2, host.received.size());
        Map<?, ?> initialized = (Map<?, ?>) host.received.get(0);
        assertEquals("initialized", initialized.get("event"));
        assertEquals(player.getExoPlayer().getDuration(), initialized.get("duration"));
        assertEquals("completed", ((Map<?, ?>) host.received.get(1)).get("event"));

        // Disposing ends the stream, which the host receives as its third item.
        player.dispose();
        assertEquals("end of stream", host.received.get(2));
    }

    @Test
    public void aPlayerErrorArrivesAsVideoError() throws Exception {
        Host host = new Host();
        VideoPlayer player = host.newPlayer("src/test/resources/missing.mp4", null);
        player.setEventSink(host.sink);
        assertTrue(runUntil(() -> !host.received.isEmpty(), 10000));
        assertTrue(host.received.get(0).toString().startsWith("error VideoError: "));
    }

    @Test
    public void nothingArrivesAfterEndOfStreamAndANullSinkPausesDelivery() {
        Host host = new Host();
        BufferedEventSink events = new BufferedEventSink();
        events.setDelegate(host.sink);
        events.a("one");
        // With a null delegate, the error and the end are held rather than dropped; the event
        // passed after the end is discarded, not held.
        events.setDelegate(null);
        events.b("code", "message", null);
        events.c();
        events.a("after the end");
        assertEquals(Arrays.asList("one"), host.received);

        // Setting the delegate again flushes the held error and end in their original order.
        events.setDelegate(host.sink);
        assertEquals(Arrays.asList("one", "error code: message", "end of stream"), host.received);
    }
}
