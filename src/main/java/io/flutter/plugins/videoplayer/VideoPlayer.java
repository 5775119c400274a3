package io.flutter.plugins.videoplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import bc.d_2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One ExoPlayer for one media URI, with the chapters and notification item that go with it. Events
 * for the host go through a BufferedEventSink, so none is lost before the host listens.
 */
public class VideoPlayer {

    private final Context context;
    private final ExoPlayer exoPlayer;
    private final MediaItem mediaItem;
    private final ArrayList<Chapter> chapters;
    private final BufferedEventSink eventSink = new BufferedEventSink();
    private boolean isInitialized = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            VideoPlayerService service = ((VideoPlayerService.ServiceBinder) binder).getService();
            service.setCurrentItem(mediaItem);
            service.setPlayer(exoPlayer);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public VideoPlayer(Context context, Uri uri, MediaItem mediaItem, ArrayList<Chapter> chapters) {
        this.context = context;
        this.mediaItem = mediaItem;
        this.chapters = chapters;
        exoPlayer = new ExoPlayer.Builder(context).build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY && !isInitialized) {
                    isInitialized = true;
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("event", "initialized");
                    event.put("duration", exoPlayer.getDuration());
                    eventSink.a(event);
                } else if (playbackState == Player.STATE_ENDED) {
                    HashMap<String, Object> event = new HashMap<>();
                    event.put("event", "completed");
                    eventSink.a(event);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                eventSink.b("VideoError", "Video player had error " + error, null);
            }
        });
        // A .m3u8 URI is played as an HLS playlist, anything else as a progressive file.
        exoPlayer.setMediaItem(com.google.android.exoplayer2.MediaItem.fromUri(uri));
        exoPlayer.prepare();
        context.bindService(new Intent(context, VideoPlayerService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    /** The host's sink when it starts listening, null when it stops. */
    public void setEventSink(d_2.b_2 sink) {
        eventSink.setDelegate(sink);
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    public void play() {
        exoPlayer.play();
    }

    public void pause() {
        exoPlayer.pause();
    }

    /**
     * Shows this player full screen. The screen answers -2 when playback completed and RESULT_OK
     * on back.
     */
    public void openFullScreen(Activity activity, int requestCode) {
        PlayerRegistry.getInstance().setPlayer(this);
        activity.startActivityForResult(new Intent(activity, VideoPlayerActivity.class), requestCode);
    }

    public void dispose() {
        eventSink.c();
        context.unbindService(connection);
        exoPlayer.release();
    }
}
