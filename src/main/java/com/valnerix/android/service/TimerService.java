/*
 * Runs a sleep timer as a foreground service: each second it counts down the seconds stored under
 * timer_sec in default preferences, and when the count reaches zero it broadcasts pause to the two
 * receivers it registered, resets the value to -1 and stops itself. The remaining time lives only
 * in preferences, so each tick re-reads it and a value written elsewhere takes effect on the next
 * tick. The notification, timer and receivers set up in onCreate and onStartCommand are torn down
 * in onDestroy.
 */
package com.valnerix.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.receiver.LocalAudioReceiver;
import com.valnerix.android.receiver.VKAudioReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

    private final String TAG = TimerService.class.getSimpleName();
    /**
     * Created on the first onStartCommand only; later starts just refresh the notification.
     */
    private Timer timerStop;
    private TimerTask tTaskStop;
    private Helper helper;
    private SharedPreferences pref;
    private int seconds;
    private NotificationManager mNotificationManager;
    private Notification.Builder builder;
    private NotificationChannel mChannel;
    private LocalAudioReceiver localAudioReceiver;
    private VKAudioReceiver vkAudioReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        helper = Helper.getInstance(this);
        localAudioReceiver = new LocalAudioReceiver();
        vkAudioReceiver = new VKAudioReceiver();
        // Both receivers listen for the same pause action, which the countdown sends when it ends.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pause");
        registerReceiver(localAudioReceiver, intentFilter);
        registerReceiver(vkAudioReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, so each start makes the service foreground again with a fresh
        // notification.
        showNotification();
        if (timerStop == null) {
            stopAction();
        }
        return START_NOT_STICKY;
    }

    private void showNotification() {
        builder = new Notification.Builder(TimerService.this)
                .setContentIntent(null)
                .setSmallIcon(R.drawable.ic_stopwatch_white)
                .setOngoing(true)
                .setContentTitle(getResources().getString(R.string.txt_stopwatch_running));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "channel_notification";
            mChannel = new NotificationChannel(CHANNEL_ID,
                    Constant.NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);

            builder.setChannelId(CHANNEL_ID);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            builder.setColorized(true);
            // From Android O the channel has to exist before the service is made foreground.
            startForeground(Constant.NOTIFICATION_ID, builder.build());
        } else {
            startForeground(Constant.NOTIFICATION_ID, builder.build());
        }
    }

    private void stopAction() {
        timerStop = new Timer();
        tTaskStop = new TimerTask() {
            @Override
            public void run() {
                // A missing key reads as -1, and negative values make each tick do nothing. For
                // timer_sec 3 the first tick, at once, writes 2, the next two write 1 and 0, and
                // the fourth, three seconds in, pauses playback.
                seconds = pref.getInt("timer_sec", -1);
                Log.e(TAG, "------>>>>>> " + seconds);
                if (seconds > 0) {
                    --seconds;
                    pref.edit().putInt("timer_sec", seconds)
                            .apply();
                } else if (seconds == 0) {
                    // Pause, reset and stop are posted to the main looper so they run on the main
                    // thread rather than on the Timer's thread.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(() -> {
                        sendBroadcast(new Intent("pause"));
                        pref.edit().putInt("timer_sec", -1)
                                .apply();
                        stopService(new Intent(TimerService.this, TimerService.class));
                    });
                }
            }
        };
        timerStop.schedule(tTaskStop, 0, Constant.one_second); //execute in every 1000 ms
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // From O the notification is removed through the manager saved in showNotification; before
        // O stopForeground(true) removes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.cancel(Constant.NOTIFICATION_ID);
        } else {
            stopForeground(true);
        }
        timerStop.purge();
        timerStop.cancel();
        tTaskStop.cancel();
        // Resetting to -1 leaves no countdown pending when the service is stopped early.
        pref.edit().putInt("timer_sec", -1).apply();
        unregisterReceiver(localAudioReceiver);
        unregisterReceiver(vkAudioReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
