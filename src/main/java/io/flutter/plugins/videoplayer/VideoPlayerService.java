package io.flutter.plugins.videoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import d5.h_2;
import d5.i_2;

import f3.c_2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import z2.e3_2;

/**
 * Bound service that owns the media session and the playback notification. It enters the
 * foreground only while the notification is ongoing.
 */
public class VideoPlayerService extends Service {

    private MediaSessionCompat mediaSession;
    private f3.a_2 mediaSessionConnector;
    private h_2 notificationManager;
    private MediaItem currentItem;
    private Bitmap artwork;
    private final IBinder binder = new ServiceBinder();

    /**
     * Class used for the client Binder.
     */
    public class ServiceBinder extends Binder {
        /**
         * Returns the outer service so bound clients in the same process can call it directly.
         */
        VideoPlayerService getService() {
            // Return this instance so clients can call public methods
            return VideoPlayerService.this;
        }
    }

    /** Method for clients */

    public void setCurrentItem(MediaItem item) {
        // Dropping the cached artwork makes the next notification refresh fetch the new item's
        // artwork instead of reusing the previous one.
        currentItem = item;
        if (artwork != null) {
            artwork.recycle();
            artwork = null;
        }
    }

    public void setPlayer(e3_2 player) {
        // Cleared before the player is handed over, so artwork from before is not shown for the
        // new player.
        if (artwork != null) {
            artwork.recycle();
            artwork = null;
        }
        notificationManager.v(player);
        mediaSessionConnector.J(player);
    }

    @Override
    public void onCreate() {
        mediaSession = new MediaSessionCompat(this, "video_session");
        mediaSession.h(true);

        mediaSessionConnector = new f3.a_2(mediaSession);
        mediaSessionConnector.K(new c_2(mediaSession) {
            @Override
            public MediaDescriptionCompat u(e3_2 player, int windowIndex) {
                return new MediaDescriptionCompat.Builder().build();
            }
        });
        h_2.e_2 adapter = new h_2.e_2() {

            @Override
            public Bitmap a(
                e3_2 player,
                h_2.b_2 callback) {
                // Null here means no artwork is shown; a download is tried only when the item has
                // a URL.
                if (currentItem.artworkUrl == null) {
                    return null;
                }
                if (artwork != null) {
                    return artwork;
                } else {
                    // The download runs on its own thread. Null is returned at once, and the
                    // bitmap is cached and passed to the callback later. If the download fails,
                    // artwork stays null, so the next call tries again.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL u = new URL(currentItem.artworkUrl);
                                artwork = BitmapFactory.decodeStream(
                                        u.openConnection().getInputStream());
                                callback.a(artwork);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    return null;
                }
            }

            @Override
            public PendingIntent e(e3_2 player) {
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage(getPackageName());
                // getLaunchIntentForPackage returns null when the package has no launch activity;
                // null is then returned here as well.
                if (launchIntent != null) {
                    // FLAG_IMMUTABLE is required for PendingIntents created by apps targeting API
                    // 31 and above.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            VideoPlayerService.this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                    return pendingIntent;
                }
                return null;
            }

            @Override
            public CharSequence b(e3_2 player) {
                return i_2.a(this, player);
            }

            @Override
            public String d(e3_2 player) {
                return currentItem.subtitle;
            }

            @Override
            public String c(e3_2 player) {
                return currentItem.title;
            }
        };
        notificationManager = new h_2.c_2(
            this,
            1,
            "playback_channel"
                )
                .d(adapter)
                .e(new h_2.g_2() {
                    @Override
                    public void a(
                        int notificationId,
                        Notification notification,
                        boolean ongoing) {
                        Log.d("VideoPlayerService", "Notification posted; " +
                                "ongoing: " + ongoing);
                        // Only ongoing notifications move the service to the foreground. From API
                        // 29 the media playback type is passed along.
                        if (ongoing) {
                            if (Build.VERSION.SDK_INT >= 29) {
                                startForeground(
                                        notificationId,
                                        notification,
                                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                            } else {
                                startForeground(notificationId, notification);
                            }
                        }
                    }

                    @Override
                    public void b(int notificationId, boolean dismissedByUser) {
                        // Dismissing the notification stops the service.
                        VideoPlayerService.this.stopSelf();
                    }
                })
                .c(StringRes.channelNameRes)
                .b(StringRes.channelDescriptionRes)
                .a();
        notificationManager.u(mediaSession.d());
        notificationManager.w(false);
        notificationManager.x(false);
    }

    @Override
    public void onDestroy() {
        // Teardown releases the session, clears both player references, then frees the cached
        // bitmap.
        mediaSession.g();
        mediaSessionConnector.J(null);
        notificationManager.v(null);
        if (artwork != null) {
            artwork.recycle();
            artwork = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is restarted with the last delivered intent.
        return START_REDELIVER_INTENT;
    }
}
