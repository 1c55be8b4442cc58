/*
 * Runs as a started service that downloads queued audio entries one at a time into a hidden
 * ".Frogo Player" folder on external storage or on a removable SD card. The queue is the Room rows
 * whose action equals the txt_cache string. startLastCaching takes the first row,
 * checkUrlAndDownload drops blocked rows, fetches a fresh URL through ApiUtil when the URL is not
 * https, and otherwise starts a DownloadTask that streams the file on a background thread. State
 * and progress go to a CacheReceiver through ResultReceiver, with receiverAction as the result
 * code. The same field is written by onStartCommand on the main thread and read by the download
 * loop, so it can cancel or pause the loop. After each finished download, onPostExecute records
 * the entry in the SQLite cache tables and starts the next one; an empty queue releases the wake
 * lock.
 */
package com.valnerix.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.db.SQLite;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.OnAudioUrlUpdateListener;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.model.VKPlayList;
import com.valnerix.android.model.VKUser;
import com.valnerix.android.receiver.CacheReceiver;
import com.valnerix.android.util.ApiUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheService extends Service {

    private final String TAG = CacheService.class.getSimpleName();
    /**
     * Room database holding the download queue; startLastCaching and onStartCommand query it on
     * the main thread.
     */
    DBContext dbContext;
    private int index = 0;
    private ResultReceiver receiver;
    /**
     * Folder of the current download, deleted on an I/O error or when recording the entry fails.
     */
    private String path = "";
    private Helper helper;
    /**
     * Each flag makes its progress milestone report only once per download; setNotifShowDefault
     * clears them before every download.
     */
    private boolean isShowed_1, isShowed_5, isShowed_15, isShowed_30, isShowed_40, isShowed_50, isShowed_60, isShowed_70,
            isShowed_80, isShowed_90, isShowed_100;
    /**
     * Result code for the next sendToReceiver call, and also the control signal the download loop
     * checks after every chunk.
     */
    private int receiverAction;
    /**
     * The current download; null or FINISHED means idle, which the start, cancel and pause
     * branches test.
     */
    private DownloadTask downTask;
    /**
     * Last computed percent of the current download, also sent with idle-state replies from
     * onStartCommand.
     */
    private int progress;
    private SharedPreferences preferences;

    public CacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        helper = Helper.getInstance(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // allowMainThreadQueries is needed because lifecycle methods here query the database on
        // the main thread; fallbackToDestructiveMigration drops stored data when the schema
        // version changes without a migration.
        dbContext = Room.databaseBuilder(getApplicationContext(), DBContext.class,
                "frogo_player").fallbackToDestructiveMigration().allowMainThreadQueries().build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.e(TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Below Android O, removing the app's task while items are still queued schedules a
        // one-shot restart of this service Constant.one_second later. The restart intent has no
        // action, so onStartCommand treats it like "start_download".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && dbContext.dbActions().getTotalAudioListByAction(
                getApplicationContext().getResources().getString(R.string.txt_cache)).size() > 0) {
            Intent service = new Intent(getApplicationContext(), getClass());
            service.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, service, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + Constant.one_second, pendingIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");

        // Created once and reused for every report from this service instance.
        if (receiver == null)
            receiver = new CacheReceiver(getApplicationContext(), new Handler());

        if (intent.getAction() != null && intent.getAction().equals("start_download")) {
            Log.e(TAG, intent.getAction());
            // A start while a task is running is ignored, so only one download runs at a time.
            // When the database has any rows, a RECEIVER_WAIT reply goes out first, and later
            // reports use RECEIVER_UPDATE_PROGRESS.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, progress);
                }
                receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastCaching();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("cancel_action")) {
            Log.e(TAG, intent.getAction());
            // When idle, the cancel reply is sent here. A running loop sees CANCEL on its next
            // chunk and sends it itself. The queue is emptied now in either case.
            receiverAction = Constant.RECEIVER_DOWNLOAD_CANCEL;
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED))
                sendToReceiver(null, progress);
            clearDownloadedList();
        } else if (intent.getAction() != null && intent.getAction().equals("resume_action")) {
            Log.e(TAG, intent.getAction());
            // Nothing later sets the code back to UPDATE_PROGRESS, so this run's progress reports
            // carry RECEIVER_DOWNLOAD_RESUME as their code.
            receiverAction = Constant.RECEIVER_DOWNLOAD_RESUME;
            startLastCaching();
        } else if (intent.getAction() != null && intent.getAction().equals("pause_action")) {
            Log.e(TAG, intent.getAction());
            // The paused item stays queued. Resuming reopens its file with FileOutputStream, which
            // truncates it, so the download starts again from zero.
            receiverAction = Constant.RECEIVER_DOWNLOAD_PAUSE;
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED))
                sendToReceiver(null, progress);
        } else {
            // An intent with no known action, such as the alarm restart, behaves like
            // "start_download".
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, progress);
                }
                receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastCaching();
            }
        }

        // If the process is killed, the system does not restart the service on its own; the
        // below-O alarm above is the only restart path.
        return START_NOT_STICKY;
    }

    /**
     * Takes the queue head each time it is called. Blocked or failed items remove themselves and
     * call back here, so the queue is walked until a download starts or it is empty.
     */
    final void startLastCaching() {
        Log.e(TAG, "startLastCaching: "
                + dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).size());
        if (dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).size() > 0) {
            Log.e(TAG, "getTotalAudioListByAction CACHE size > 0");
            checkUrlAndDownload(dbContext.dbActions()
                    .getTotalAudioListByAction(getApplicationContext().getResources().getString(R.string.txt_cache)).get(0));
        } else helper.stopWakeLook();
    }

    private void checkUrlAndDownload(VKAudio vkAudio) {
        Log.e(TAG, "checkUrlAndDownload");
        if (vkAudio.isBlock()) {
            dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
            startLastCaching();
        } else if (!vkAudio.getUrl().startsWith("https://")) setAudioUrl(vkAudio);
        else downloadAudio(vkAudio);

    }

    final void downloadAudio(VKAudio audio) {
        Log.e(TAG, "downloadAudio");
        downTask = new DownloadTask(audio);
        downTask.execute();
    }

    public void setAudioUrl(VKAudio audio) {
        Log.e(TAG, "setAudioUrl");
        // The lookup is posted to this thread's looper. On success the returned audioItem, not the
        // original, is downloaded; on failure the row is dropped and the next one tried. A missing
        // token is sent as "default".
        new Handler().post(() -> ApiUtil.getInstance(this).getAudioData(audio, PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("access_token", "default"), new OnAudioUrlUpdateListener() {
            @Override
            public void onSuccess(VKAudio audioItem) {
                downloadAudio(audioItem);
            }

            @Override
            public void onFailed() {
                dbContext.dbActions().removeDownloadAudio(audio.getId(), audio.getOwnerId());
                startLastCaching();
            }
        }));
    }

    /**
     * The cache folder prefix picks the record shape. "/p" stores a playlist parsed from the
     * playlist JSON, "/o" stores a user parsed from the user JSON, and any other prefix stores the
     * audio alone under id 0. The result is true when both the audio and playlist inserts succeed,
     * or whenever isSuccessFriend is true. In the plain case that flag is set true, so the plain
     * case returns true whatever insertCacheAudio returns.
     */
    private boolean addToCacheDatabase(VKAudio vkAudio) {
        String cacheKey = vkAudio.getCacheFolder();
        boolean isSuccessCacheAudio = false,
                isSuccessPlaylist = false,
                isSuccessFriend = false;
        if (cacheKey.startsWith("/p")) {
            try {
                JSONObject obj = new JSONObject(vkAudio.getPlayList());
                VKPlayList item = new VKPlayList(obj.getLong("id"),
                        obj.getLong("owner_id"),
                        obj.getString("title"),
                        obj.getString("cover"),
                        obj.getString("access_hash"));
                isSuccessPlaylist = SQLite.getInstance(getApplicationContext()).insertCachePlaylist(item);
                isSuccessCacheAudio = SQLite.getInstance(getApplicationContext()).insertCacheAudio(vkAudio, item.getId());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (cacheKey.startsWith("/o")) {
            try {
                JSONObject obj = new JSONObject(vkAudio.getUser());
                VKUser item = new VKUser(obj.getLong("id"), obj.getString("title"), obj.getString("cover"));
                isSuccessFriend = SQLite.getInstance(getApplicationContext()).insertCacheFriend(item);
                isSuccessCacheAudio = SQLite.getInstance(getApplicationContext()).insertCacheAudio(vkAudio, item.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isSuccessPlaylist = isSuccessFriend = true;
            isSuccessCacheAudio = SQLite.getInstance(getApplicationContext()).insertCacheAudio(vkAudio, 0L);
        }
        if (isSuccessCacheAudio && isSuccessPlaylist) return true;
        else if (isSuccessFriend) return true;
        else {
            Toast.makeText(this, getApplicationContext().getResources()
                    .getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Runs on the DownloadTask background thread and reports through sendToReceiver; it never
     * touches the queue order itself.
     */
    private void startDownloadAction(VKAudio vkAudio) {
        OutputStream output = null;
        InputStream input;
        setNotifShowDefault();

        String downloadUrl = vkAudio.getUrl();

        String key = vkAudio.getCacheFolder();

        int count;
        // Reads up to 1024 bytes at a time; receiverAction and progress are checked once per read.
        byte data[] = new byte[1024];
        progress = 0;
        // The folder of an earlier download is not this one's: an error before the folder is chosen
        // deletes nothing.
        path = "";
        try {
            URL url = new URL(downloadUrl);
            URLConnection conection = url.openConnection();
            conection.connect();
            // getting file length
            int lenghtOfFile = conection.getContentLength();

            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(conection.getInputStream());

            // Output stream to write file
            String outputFileName = vkAudio.getCacheName();
            long total = 0;

            // The "use_sd_card" preference chooses the storage root. Both branches create the key
            // folder if it is missing and remember it in path before opening the file.
            if (preferences.getBoolean("use_sd_card", false)) {
                File root = new File(helper.getRemovableSdCardPath() + "/.Frogo Player/" + key);
                if (!root.exists()) root.mkdirs();
                path = root.getAbsolutePath();
                Log.e(TAG + " path", path);
                output = new FileOutputStream(root.getAbsolutePath() + "/" + outputFileName);
            } else {
                File root = new File(Environment.getExternalStorageDirectory()
                        .toString() + "/.Frogo Player/" + key);
                if (!root.exists()) {
                    root.mkdirs();
                }
                path = root.getAbsolutePath();
                output = new FileOutputStream(root.getAbsolutePath() + "/" + outputFileName);
            }

            while ((count = input.read(data)) != -1) {
                total += count;

                // Integer percent of content length: 51200 of 204800 bytes gives 25. An unknown
                // length (-1 or 0) stays at 0, so no milestone fires.
                progress = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;

                // On cancel, the chunk just read is not written, the whole queue is cleared, and
                // the loop stops.
                if (receiverAction == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(vkAudio, progress);
                    clearDownloadedList();
                    break;
                } else if (receiverAction == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(vkAudio, progress);
                    break;
                } else {
                    // The else-if chain reports at most one milestone per chunk, and only when
                    // progress lands exactly on it. If every read returns 1024 bytes of a
                    // 20480-byte file, progress goes 5, 10, 15 and so on, so 1 is never sent.
                    if (progress == 1 && !isShowed_1) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_1 = true;
                    } else if (progress == 5 && !isShowed_5) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_5 = true;
                    } else if (progress == 15 && !isShowed_15) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_15 = true;
                    } else if (progress == 30 && !isShowed_30) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_30 = true;
                    } else if (progress == 40 && !isShowed_40) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_40 = true;
                    } else if (progress == 50 && !isShowed_50) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_50 = true;
                    } else if (progress == 60 && !isShowed_60) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_60 = true;
                    } else if (progress == 70 && !isShowed_70) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_70 = true;
                    } else if (progress == 80 && !isShowed_80) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_80 = true;
                    } else if (progress == 90 && !isShowed_90) {
                        sendToReceiver(vkAudio, progress);
                        isShowed_90 = true;
                    } else if (progress == 100 && !isShowed_100) {
                        // The queue row is removed before the final report, and
                        // is_success_download is true only when the progress sent equals
                        // Constant.DEF_TOTAL_PROGRESS.
                        dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                        sendToReceiver(vkAudio, progress);
                        isShowed_100 = true;
                    }
                    // Bytes are written only when the chunk was not a cancel or pause stop.
                    output.write(data, 0, count);
                }
            }
            // Without a length 100 is never reached above: the end of the stream completes the item.
            if (lenghtOfFile <= 0 && count == -1) {
                progress = 100;
                dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                sendToReceiver(vkAudio, progress);
            }
            // Reached after a normal end, a cancel or a pause; the exception path below does not
            // close the streams.
            closeStreams(output, input);
        } catch (IOException e) {
            e.printStackTrace();
            receiverAction = Constant.RECEIVER_DOWNLOAD_ERROR;
            sendToReceiver(vkAudio, progress);
            // On an I/O error after the folder for this key is chosen, that folder is deleted if
            // it is empty (deleteDir is File.delete); the partial file itself stays.
            helper.deleteDir(path);
        }
    }

    /**
     * Removes every queued cache row, then resets the stored counters: last_cached_count to 1 and
     * total_caching_count to 0.
     */
    private void clearDownloadedList() {
        for (VKAudio item : dbContext.dbActions().getTotalAudioListByAction(getApplicationContext().getResources()
                .getString(R.string.txt_cache)))
            dbContext.dbActions().removeDownloadAudio(item.getId(), item.getOwnerId());
        preferences.edit().putInt("last_cached_count", 1)
                .putInt("total_caching_count", 0).apply();
    }

    private void setNotifShowDefault() {
        isShowed_1 = false;
        isShowed_5 = false;
        isShowed_15 = false;
        isShowed_30 = false;
        isShowed_40 = false;
        isShowed_50 = false;
        isShowed_60 = false;
        isShowed_70 = false;
        isShowed_80 = false;
        isShowed_90 = false;
        isShowed_100 = false;
    }

    /**
     * Nothing is closed when no output stream was opened. flush runs before close so that buffered
     * bytes reach the file.
     */
    private void closeStreams(OutputStream output, InputStream input) {
        if (output != null) {
            try {
                output.flush();
                output.close();
                input.close();
                Log.e(TAG, "Streams closed!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The result code is whatever receiverAction holds at the time of the call. vkAudio is null
     * for the idle-state replies from onStartCommand.
     */
    private void sendToReceiver(VKAudio vkAudio, long progress) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("vk_audio", vkAudio);
        bundle.putBoolean("is_success_download", progress == Constant.DEF_TOTAL_PROGRESS);
        bundle.putLong("current_download_progress", progress);
        receiver.send(receiverAction, bundle);
        Log.e(TAG, "sendToReceiver: progress " + progress);
    }

    /**
     * onPreExecute takes the wake lock on the main thread, doInBackground runs the whole download,
     * and onPostExecute decides on the main thread whether to record the item and move on.
     */
    private class DownloadTask extends AsyncTask<Object, Object, Object> {

        private final VKAudio item;

        public DownloadTask(VKAudio item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            helper.startWakeLook();
        }

        @Override
        protected Object doInBackground(Object... voids) {
            startDownloadAction(item);
            return item;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            Log.e(TAG, "onPostExecute: finish!");
            // After cancel, pause or an error the queue is not advanced, nothing is recorded and
            // the wake lock is let go; resume takes it again with the next task.
            if (receiverAction == Constant.RECEIVER_DOWNLOAD_CANCEL
                    || receiverAction == Constant.RECEIVER_DOWNLOAD_PAUSE
                    || receiverAction == Constant.RECEIVER_DOWNLOAD_ERROR) {
                helper.stopWakeLook();
                return;
            }

            // If recording fails, the error toast is shown and the folder is deleted. The queue
            // still advances below, because the row was already removed at 100 percent.
            if (!addToCacheDatabase(item)) {
                Toast.makeText(CacheService.this, getApplicationContext()
                        .getResources().getString(R.string.msj_cache_error), Toast.LENGTH_SHORT).show();
                helper.deleteDir(path);
            }
            startLastCaching();
        }
    }

}
