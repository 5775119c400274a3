/*
 * Bound service that publishes a media session and a media-style playback notification for the
 * player a client passes to setPlayer, titled from the MediaItem given to setCurrentItem. onCreate
 * builds the session, its connector and the notification manager before any client call. The
 * notification text is read from currentItem, so setCurrentItem must run before the notification
 * asks for content. The notification listener moves the service into and out of the foreground and
 * stops the service when the notification is cancelled. Artwork is fetched on a background thread
 * and cached for the current item; the setters and the download's hand-off lock on the service
 * instance.
 */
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

import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.exoplayer2.Player;

public class VideoPlayerService extends Service {

    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager notificationManager;
    private MediaItem currentItem;
    /**
     * Written by the download thread and read by the notification code, hence volatile; null means
     * the artwork is not fetched yet or was dropped.
     */
    private volatile Bitmap artwork;
    private final IBinder binder = new ServiceBinder();

    /**
     * Class used for the client Binder.
     */
    public class ServiceBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        VideoPlayerService getService() {
            // Return this instance so clients can call public methods
            return VideoPlayerService.this;
        }
    }

    /** Method for clients */

    public synchronized void setCurrentItem(MediaItem item) {
        // A new item drops the cached artwork, so the next large-icon request downloads the new
        // item's image; recycle frees the old bitmap's pixel memory.
        currentItem = item;
        if (artwork != null) {
            artwork.recycle();
            artwork = null;
        }
    }

    /**
     * Also drops the artwork, then hands the same player to both the notification manager and the
     * session connector.
     */
    public synchronized void setPlayer(Player player) {
        if (artwork != null) {
            artwork.recycle();
            artwork = null;
        }
        notificationManager.setPlayer(player);
        mediaSessionConnector.setPlayer(player);
    }

    @Override
    public void onCreate() {
        mediaSession = new MediaSessionCompat(this, "video_session");
        // Activating the session lets media controllers and media buttons reach it.
        mediaSession.setActive(true);

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // Queue entries get empty descriptions, so the session's queue carries no titles or icons.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return new MediaDescriptionCompat.Builder().build();
            }
        });
        PlayerNotificationManager.MediaDescriptionAdapter adapter = new PlayerNotificationManager.MediaDescriptionAdapter() {

            @Override
            public Bitmap getCurrentLargeIcon(
                Player player,
                PlayerNotificationManager.BitmapCallback callback) {
                // No URL means no large icon and no download.
                if (currentItem.artworkUrl == null) {
                    return null;
                }
                if (artwork != null) {
                    return artwork;
                } else {
                    // The download runs on its own thread. Null is returned at once, and the
                    // bitmap is cached and passed to the callback later. If the download fails,
                    // artwork stays null, so the next call tries again. A bitmap that arrives after
                    // another item was set is dropped.
                    final MediaItem item = currentItem;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL u = new URL(item.artworkUrl);
                                try (InputStream in = u.openConnection().getInputStream()) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                                    synchronized (VideoPlayerService.this) {
                                        // The items are compared by reference, so even an equal
                                        // but newly built item set in the meantime causes the
                                        // bitmap to be discarded.
                                        if (item == currentItem) {
                                            artwork = bitmap;
                                            callback.onBitmap(artwork);
                                        }
                                    }
                                }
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
            public PendingIntent createCurrentContentIntent(Player player) {
                // Tapping the notification opens the app's launcher activity; FLAG_IMMUTABLE is
                // required for PendingIntents on API 31 and up. The result is null when the
                // package has no launch intent, leaving the notification without a tap action.
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage(getPackageName());
                if (launchIntent != null) {
                    return PendingIntent.getActivity(
                            VideoPlayerService.this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                }
                return null;
            }

            @Override
            public CharSequence getCurrentSubText(Player player) {
                return PlayerNotificationManager.MediaDescriptionAdapter.super.getCurrentSubText(player);
            }

            @Override
            public String getCurrentContentText(Player player) {
                return currentItem.subtitle;
            }

            @Override
            public String getCurrentContentTitle(Player player) {
                return currentItem.title;
            }
        };
        // Notification id 1 and channel id playback_channel; the channel's name and description
        // come from StringRes.
        notificationManager = new PlayerNotificationManager.Builder(
            this,
            1,
            "playback_channel"
                )
                .setMediaDescriptionAdapter(adapter)
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(
                        int notificationId,
                        Notification notification,
                        boolean ongoing) {
                        Log.d("VideoPlayerService", "Notification posted; " +
                                "ongoing: " + ongoing);
                        // Only ongoing notifications move the service to the foreground; others take
                        // it out again and stay shown. From API 29 the media playback type is passed
                        // along.
                        if (ongoing) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                startForeground(
                                        notificationId,
                                        notification,
                                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                            } else {
                                startForeground(notificationId, notification);
                            }
                        } else {
                            stopForeground(false);
                        }
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        // Cancelling the notification, by the user or otherwise, ends the service.
                        VideoPlayerService.this.stopSelf();
                    }
                })
                .setChannelNameResourceId(StringRes.channelNameRes)
                .setChannelDescriptionResourceId(StringRes.channelDescriptionRes)
                .build();
        // The session token links the notification's media style to the session.
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        // Next and previous buttons are left out of the notification.
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
    }

    @Override
    public void onDestroy() {
        // Releases the session, detaches the player from both the connector and the notification
        // manager, and frees any cached artwork.
        mediaSession.release();
        mediaSessionConnector.setPlayer(null);
        notificationManager.setPlayer(null);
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
        // The intent is ignored; START_REDELIVER_INTENT asks the system to restart the service and
        // redeliver the last intent if the process is killed.
        return START_REDELIVER_INTENT;
    }
}
