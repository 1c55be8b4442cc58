/*
 * Shows the state of audio downloads in one notification, driven by result codes from
 * DownloadService, on the "channel_download_progress" channel. Each result is handled in a Handler
 * message that updates the current item and display name, then chooses a progress, pause, wait,
 * error or cancel view; every code also writes an error-level log line. A batch counter lives in
 * the preferences "last_downloaded_count" and "total_downloading_count". Success increments it and
 * shows a toast, then resets it once the Room rows under the download action run out, while error
 * deletes those rows and resets it. The flow matches CacheReceiver apart from keys, texts, the
 * ".mp3" suffix, the toast and request code 0.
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
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.service.DownloadService;

import java.util.List;

public class DownloadReceiver extends ResultReceiver {
    private final String TAG = DownloadReceiver.class.getSimpleName();
    private final Context context;

    private final Helper helper;

    private final SharedPreferences preferences;

    private final DBContext dbContext;

    /**
     * Name of the latest item; a result without an item keeps the previous value.
     */
    private String fileName;
    private final NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Intent cancelDownIntent, pauseDownIntent, resumeDownIntent;
    private PendingIntent pCancelDownIntent, pPauseDownIntent, pResumeDownIntent;
    /**
     * Item from the latest result bundle; null when the bundle carries none.
     */
    private VKAudio item;

    public DownloadReceiver(Context context, Handler handler) {
        super(handler);
        this.context = context;
        this.helper = Helper.getInstance(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Builds its own handle to the same "frogo_player" database that CacheReceiver opens. A
        // schema change with no migration drops the data, and main-thread queries are allowed for
        // the success and error paths.
        this.dbContext = Room
                .databaseBuilder(context, DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build();
        this.notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // Channels exist only from Android O; creating a channel that already exists keeps the
        // user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_download_progress", Constant.NOTIFICATION_CHANNEL_DOWNLOAD_PROGRESS_NAME, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        createPendingIntents();
    }

    /**
     * All three use request code 0 but different actions, so the system keeps them as separate
     * PendingIntents. Only cancel appears in the wait view; pause and resume trade places between
     * the progress and pause views.
     */
    private void createPendingIntents() {
        cancelDownIntent = new Intent(context, DownloadService.class);
        cancelDownIntent.setAction("cancel_action");
        cancelDownIntent.putExtra("vk_audio", item);
        pCancelDownIntent = PendingIntent.getService(context, 0, cancelDownIntent, 0);

        pauseDownIntent = new Intent(context, DownloadService.class);
        pauseDownIntent.setAction("pause_action");
        pauseDownIntent.putExtra("vk_audio", item);
        pPauseDownIntent = PendingIntent.getService(context, 0, pauseDownIntent, 0);

        resumeDownIntent = new Intent(context, DownloadService.class);
        resumeDownIntent.setAction("resume_action");
        resumeDownIntent.putExtra("vk_audio", item);
        pResumeDownIntent = PendingIntent.getService(context, 0, resumeDownIntent, 0);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // The new Handler is bound to the calling thread's looper, so this work runs as a later
        // message on that thread.
        new Handler().post(() -> {
            item = resultData.getParcelable("vk_audio");

            long currentProgress = resultData.getLong("current_download_progress");

            if (item != null) {
                // Both parts lose their slashes, so "A/B" and "Song" become "AB - Song".
                fileName = item.getArtist().replace("/", "") +
                        " - " + item.getTitle().replace("/", "");
            }

            if (resultCode == Constant.RECEIVER_UPDATE_PROGRESS) {
                Log.e(TAG, "RECEIVER_UPDATE_PROGRESS");
                // A progress equal to Constant.DEF_TOTAL_PROGRESS is turned into the success view
                // further down.
                showNotifDownProgress(currentProgress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_ERROR) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_ERROR");
                showNotifDownError();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_CANCEL");
                cancelDownNotif();
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_RESUME) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_RESUME");
                // Resume redraws the normal progress view, restoring the pause button.
                showNotifDownProgress(currentProgress);
            } else if (resultCode == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_PAUSE");
                showNotifDownPause(currentProgress);
            } else if (resultCode == Constant.RECEIVER_WAIT) {
                Log.e(TAG, "RECEIVER_DOWNLOAD_PAUSE");
                showNotifWait();
            }
        });
    }

    /**
     * Indeterminate, swipe-dismissible bar with a cancel button, shown while the next item waits
     * to start. If both counter keys are missing, the title falls back to "1/1".
     */
    private void showNotifWait() {
        String title = context.getResources().getString(R.string.msj_wait_downloading)
                + " " + preferences.getInt("last_downloaded_count", 1) + "/" +
                preferences.getInt("total_downloading_count", 1);

        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setProgress(100, 0, true)
                .setContentTitle(title)
                .setOngoing(false)
                .addAction(R.drawable.ic_stop,
                        context.getResources().getString(R.string.txt_cancel),
                        pCancelDownIntent
                )
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID, notificationBuilder.build());
    }

    /**
     * Removes every row listed under the download action, each by its own id and owner id, and
     * resets the counter.
     */
    private void clearDownloadedList() {
        // Rows are selected by matching the current text of R.string.txt_download; each one is
        // then removed by its id and owner id.
        List<VKAudio> downloadList = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_download));
        for (VKAudio audio : downloadList) {
            dbContext.dbActions().removeDownloadAudio(audio.getId(), audio.getOwnerId());
        }

        // Writes the same idle pair that showNotifDownSuccess writes when no rows are left.
        preferences.edit()
                .putInt("last_downloaded_count", 1)
                .putInt("total_downloading_count", 0)
                .apply();
    }

    private void cancelDownNotif() {
        // Only the notification goes away; counters and rows stay for a later success or error to
        // see.
        notificationManager.cancel(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID);
    }

    /**
     * Keeps the bar at the paused value and swaps the pause button for resume. Ongoing, so it
     * stays in the shade while paused.
     */
    private void showNotifDownPause(long progress) {
        String title = context.getResources().getString(R.string.txt_downloading)
                + " " + preferences.getInt("last_downloaded_count", 1) + "/" +
                preferences.getInt("total_downloading_count", 1);

        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setProgress(100, (int) progress, false)
                .setContentTitle(title)
                .setContentText(fileName)
                .setOngoing(true)
                .addAction(R.drawable.ic_stop,
                        context.getResources().getString(R.string.txt_cancel),
                        pCancelDownIntent
                ).addAction(R.drawable.ic_play,
                        context.getResources().getString(R.string.txt_resume),
                        pResumeDownIntent
                )
                .setSmallIcon(android.R.drawable.stat_sys_download);
        notificationManager.notify(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID, notificationBuilder.build());
    }

    private void showNotifDownError() {
        // Removes the ongoing progress entry so the error notice appears as a new, dismissible one
        // under the same id.
        notificationManager.cancel(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_download_error))
                .setContentText(fileName.replace(".mp3", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_error);

        // The rows and counters are cleared before the error notice is shown.
        clearDownloadedList();
        notificationManager.notify(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID, notificationBuilder.build());
    }

    private void showNotifDownProgress(long progress) {
        // Hitting the total finishes the item, and the success view is shown instead of a bar.
        if (progress == Constant.DEF_TOTAL_PROGRESS) {
            showNotifDownSuccess();
        } else {
            String title = context.getResources().getString(R.string.txt_downloading)
                    + " " + preferences.getInt("last_downloaded_count", 1) + "/" +
                    preferences.getInt("total_downloading_count", 1);

            notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                    .setProgress(100, (int) progress, false)
                    .setContentTitle(title)
                    .setContentText(fileName)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_stop,
                            context.getResources().getString(R.string.txt_cancel),
                            pCancelDownIntent
                    ).addAction(R.drawable.ic_pause,
                            context.getResources().getString(R.string.txt_pause),
                            pPauseDownIntent
                    )
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            notificationManager.notify(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID, notificationBuilder.build());
        }
    }

    /**
     * Posts the success notice, bumps last_downloaded_count and shows a toast. It then counts the
     * remaining download rows to decide between resetting the counters and returning to the wait
     * view.
     */
    private void showNotifDownSuccess() {
        notificationManager.cancel(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID);
        notificationBuilder = new NotificationCompat.Builder(context, "channel_download_progress")
                .setContentTitle(context.getResources().getString(R.string.msj_download_successful))
                .setContentText(fileName.replace(".mp3", ""))
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_success);

        notificationManager.notify(Constant.NOTIFICATION_DOWNLOAD_PROGRESS_ID, notificationBuilder.build());

        int lastDownloadedCount = preferences.getInt("last_downloaded_count", 1);
        // With last 2 and total 4 this stores 3, so the next wait title reads "3/4".
        preferences.edit().putInt("last_downloaded_count", lastDownloadedCount + 1).apply();
        String message = context.getResources().getString(R.string.msj_download_successful);
        // The toast uses fileName as stored, without stripping ".mp3".
        Toast.makeText(context, fileName + " " + message, Toast.LENGTH_SHORT).show();

        // Remaining work is measured by database rows under the download action, not by the total
        // preference.
        int size = dbContext.dbActions().getTotalAudioListByAction(context.getResources().getString(R.string.txt_download)).size();
        // Nothing left to download, so the counter goes back to its idle 1 and 0.
        if (size == 0) {
            preferences.edit()
                    .putInt("last_downloaded_count", 1)
                    .putInt("total_downloading_count", 0)
                    .apply();
        } else {
            // More rows remain, so the wait view overwrites the success notice under the same id.
            showNotifWait();
        }
    }
}
