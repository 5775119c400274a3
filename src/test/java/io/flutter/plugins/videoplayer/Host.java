package io.flutter.plugins.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import bc.d_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Does the host engine's and Android's part under Robolectric for the tests and the example: makes
 * the service that a VideoPlayer binds, launches the screen it asks for, listens to its events and
 * runs the clock.
 */
final class Host {
    static final String CLIP = "src/test/resources/clip.mp4";
    static final String LIVE = "src/test/resources/live/live.m3u8";
    static final String ARTWORK_URL = new File("src/test/resources/artwork.png").toURI().toString();

    VideoPlayerService service;
    final List<Object> received = new ArrayList<>();
    boolean print;

    /** The host's event sink: records each event, error and end of stream in arrival order. */
    final d_2.b_2 sink = new d_2.b_2() {
        @Override
        public void a(Object event) {
            receive(event);
        }

        @Override
        public void b(String code, String message, Object details) {
            receive("error " + code + ": " + message);
        }

        @Override
        public void c() {
            receive("end of stream");
        }
    };

    private void receive(Object event) {
        received.add(event);
        if (print) {
            System.out.println("event: " + event);
        }
    }

    /**
     * Makes the playback service as Android would, then a VideoPlayer for the clip or stream, whose
     * bindService reaches that service.
     */
    VideoPlayer newPlayer(String video, String artworkUrl, long... chapterStarts) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(VideoPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoPlayerService.class), service.onBind(null));
        ArrayList<Chapter> chapters = new ArrayList<>();
        for (long start : chapterStarts) {
            chapters.add(new Chapter("Chapter at " + start, start));
        }
        Uri uri = video.contains("://") ? Uri.parse(video) : Uri.fromFile(new File(video));
        return new VideoPlayer(app, uri, new MediaItem("A clip", "Its subtitle", artworkUrl), chapters);
    }

    /** Asks the player for its full-screen screen, then launches it as Android would. */
    static ActivityController<VideoPlayerActivity> openScreen(VideoPlayer player) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        player.openFullScreen(host, 1);
        return Robolectric.buildActivity(
                VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Runs the main looper and ExoPlayer's own threads until done holds or the span has passed. */
    static boolean runUntil(BooleanSupplier done, long clockMs) throws InterruptedException {
        for (long ms = 0; ms < clockMs && !done.getAsBoolean(); ms += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
        return done.getAsBoolean();
    }
}
