/*
 * Turns result codes from the cache service into one status-bar notification for caching audio,
 * and keeps a batch counter. Each result is re-posted to a Handler. There it refreshes the current
 * item and its display name, then posts a progress, pause, wait, error or cancel view under one
 * notification id on the "channel_cache_progress" channel. The title counter lives in the
 * preferences "last_cached_count" and "total_caching_count". Success advances it, or resets it
 * when no Room rows filed under the cache action remain, and error deletes those rows and resets
 * it. The cancel, pause and resume buttons are PendingIntents built once in the constructor and
 * aimed back at CacheService.
 */
package com.valnerix.android.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.service.CacheService;

import java.util.List;

public class CacheReceiver extends ResultReceiver {
    private final String TAG = CacheReceiver.class.getSimpleName();
    private final Context context;

    private final Helper helper;

    private final SharedPreferences preferences;

    private final DBContext dbContext;

    /**
     * Display name of the most recent item; a result that arrives without an item leaves the
     * earlier name in place.
     */
    private String fileName;
    private final NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Intent cancelCacheIntent, pauseCacheIntent, resumeCacheIntent;
    private PendingIntent pCancelCacheIntent, pPauseCacheIntent, pResumeCacheIntent;
    /**
     * Last audio item read from a result bundle; it may be null.
     */
    private VKAudio item;

    public CacheReceiver(Context context, Handler handler) {
        super(handler);
        this.context = context;

        this.helper = Helper.getInstance(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Opens the "frogo_player" database. With fallbackToDestructiveMigration, a schema version
        // that has no migration rebuilds the database empty. allowMainThreadQueries stops Room
        // from throwing when the synchronous queries in the success and error paths run on the
        // main thread.
        this.dbContext = Room
                .databaseBuilder(context, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        this.notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id, and re-creating an existing channel keeps the user's settings
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_cache_progress", Constant.NOTIFICATION_CHANNEL_CACHE_PROGRESS_NAME, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        createPendingIntents();
    }

    /**
     * All three intents share request code 1 and flags 0, but their actions differ, so the system
     * keeps them as three separate PendingIntents.
     */
    private void createPendingIntents() {
        cancelCacheIntent = new Intent(context, CacheService.class);
        cancelCacheIntent.setAction("cancel_action");
        cancelCacheIntent.putExtra("vk_audio", item);
        pCancelCacheIntent = PendingIntent.getService(context, 1, cancelCacheIntent, 0);

        pauseCacheIntent = new Intent(context, CacheService.class);
        pauseCacheIntent.setAction("pause_action");
        pauseCacheIntent.putExtra("vk_audio", item);
        pPauseCacheIntent = PendingIntent.getService(context, 1, pauseCacheIntent, 0);

        resumeCacheIntent = new Intent(context, CacheService.class);
        resumeCacheIntent.setAction("resume_action");
        resumeCacheIntent.putExtra("vk_audio", item);
        pResumeCacheIntent = PendingIntent.getService(context, 1, resumeCacheIntent, 0);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // A Handler created here uses the current thread's looper, so the notification update runs
        // as a separate message after this callback returns.
        new Handler().post(() -> {
            item = resultData.getParcelable("vk_audio");

            long currentProgress = resultData.getLong("current_download_progress");

            if (item != null) {
                // Slashes are removed from both parts, so artist "A/B" and title "Song" give "AB -
                // Song".
                fileName = item.getArtist().replace("/", "") +
                        " - " + item.getTitle().replace("/", "");
            }

            // Result codes: progress, error, cancel, resume, pause, wait
            if (resultCode == Constant.RECEIVER_UPDATE_PROGRESS) {
                // A progress value equal to Constant.DEF_TOTAL_PROGRESS is sent on to the success
                // view inside showNotifCacheProgress.
                showNotifCacheProgress(currentProgress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_ERROR) {
                showNotifCacheError();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                cancelCacheNotif();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_RESUME) {
                // Resuming reuses the progress view, which brings the pause button back.
                showNotifCacheProgress(currentProgress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                showNotifCachePause(currentProgress);
            } else if (resultCode == Constant.RECEIVER_WAIT) {
                showNotifWait();
            }
        });
    }

    /**
     * Indeterminate bar with only a cancel button, shown between items. It is not ongoing, so it
     * can be swiped away. With last 3 and total 5 the title reads "<wait text> 3/5"; either
     * missing key falls back to 1.
     */
    private void showNotifWait() {
        String title = context.getResources().getString(R.string.msj_wait_caching)
                + " " + preferences.getInt("last_cached_count", 1) + "/" +
                preferences.getInt("total_caching_count", 1);

        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setProgress(100, 0, true)
                .setContentTitle(title)
                .setOngoing(false)
                .addAction(R.drawable.ic_stop,
                        context.getResources().getString(R.string.txt_cancel),
                        pCancelCacheIntent
                )
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    /**
     * Deletes every row listed under the cache action, each by its own id and owner id, then
     * resets the counter to 1 of 0.
     */
    private void clearCachedList() {
        // Called only from the error path. Rows are matched against the current text of
        // R.string.txt_cache.
        List<VKAudio> cachedList = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_cache));
        for (VKAudio audio : cachedList) {
            dbContext.dbActions().removeDownloadAudio(audio.getId(), audio.getOwnerId());
        }

        // The pair 1 and 0 is the idle state that showNotifCacheSuccess also writes when no rows
        // remain.
        preferences.edit()
                .putInt("last_cached_count", 1)
                .putInt("total_caching_count", 0)
                .apply();
    }

    private void cancelCacheNotif() {
        // Only removes the notification; the counters and database rows are left as they are.
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
    }

    /**
     * Laid out like the progress view, but the bar stays at the received value and the second
     * button resumes instead of pausing. setOngoing(true) keeps it from being swiped away while
     * paused.
     */
    private void showNotifCachePause(long progress) {
        String title = context.getResources().getString(R.string.txt_caching)
                + " " + preferences.getInt("last_cached_count", 1) + "/" +
                preferences.getInt("total_caching_count", 1);

        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setProgress(100, (int) progress, false)
                .setContentTitle(title)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop,
                        context.getResources().getString(R.string.txt_cancel),
                        pCancelCacheIntent
                ).addAction(R.drawable.ic_play,
                        context.getResources().getString(R.string.txt_resume),
                        pResumeCacheIntent
                )
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    private void showNotifCacheError() {
        // Cancelling first removes the ongoing, non-dismissible progress entry before a plain
        // entry is posted under the same id.
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_cache_error))
                .setContentText(fileName.replace(".frogo", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_error);

        // Database rows and counters are reset before the error notice is posted.
        clearCachedList();
        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
    }

    private void showNotifCacheProgress(long progress) {
        // Reaching the total counts as completion, and the success view replaces the bar.
        if (progress == Constant.DEF_TOTAL_PROGRESS) {
            showNotifCacheSuccess();
        } else {
            String title = context.getResources().getString(R.string.txt_caching)
                    + " " + preferences.getInt("last_cached_count", 1) + "/" +
                    preferences.getInt("total_caching_count", 1);

            notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                    .setProgress(100, (int) progress, false)
                    .setContentTitle(title)
                    .setContentText(fileName)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_stop,
                            context.getResources().getString(R.string.txt_cancel),
                            pCancelCacheIntent
                    ).addAction(R.drawable.ic_pause,
                            context.getResources().getString(R.string.txt_pause),
                            pPauseCacheIntent
                    )
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());
        }
    }

    /**
     * Posts a dismissible success notice and advances last_cached_count. It then counts the
     * remaining cache rows to choose between resetting the counters and showing the wait view.
     */
    private void showNotifCacheSuccess() {
        notificationManager.cancel(Constant.NOTIFICATION_CACHE_PROGRESS_ID);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_cache_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_cache_successful))
                .setContentText(fileName.replace(".frogo", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_success);

        notificationManager.notify(Constant.NOTIFICATION_CACHE_PROGRESS_ID, notificationBuilder.build());

        int lastCachedCount = preferences.getInt("last_cached_count", 1);
        // With last 2 and total 5 this stores 3, so the wait view that follows reads "3/5".
        preferences.edit().putInt("last_cached_count", lastCachedCount + 1).apply();

        // The count comes from the database rows under the cache action, not from the total
        // preference.
        int size = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_cache)).size();
        // No rows left: the batch is finished and the counters return to 1 and 0.
        if (size == 0) {
            preferences.edit()
                    .putInt("last_cached_count", 1)
                    .putInt("total_caching_count", 0)
                    .apply();
        } else {
            // Rows remain: the wait view replaces the success notice just posted under the same
            // id.
            showNotifWait();
        }
    }
}
