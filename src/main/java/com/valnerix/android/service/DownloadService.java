/*
 * Runs a queue of audio downloads kept in a Room database. Each start picks the first row marked
 * with the download action string, refreshes its URL through ApiUtil when it does not start with
 * https, streams it into the public Music folder on an AsyncTask, writes artist, title and cover
 * tags, and then chains to the next row. Pause, resume and cancel commands set the shared
 * receiverAction field, which the download loop polls between reads and which is also the result
 * code sent to the DownloadReceiver with each progress bundle. A wake lock is taken when a task
 * starts and released when the queue runs dry or the chain stops.
 */
package com.valnerix.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.valnerix.android.R;
import com.valnerix.android.constant.Constant;
import com.valnerix.android.db.DBContext;
import com.valnerix.android.helper.Helper;
import com.valnerix.android.listener.OnAudioUrlUpdateListener;
import com.valnerix.android.model.VKAudio;
import com.valnerix.android.receiver.DownloadReceiver;
import com.valnerix.android.util.ApiUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class DownloadService extends Service {

    private final String TAG = DownloadService.class.getSimpleName();
    private Helper helper;
    /**
     * One flag per reported milestone, so each milestone percent is sent at most once per download
     * even though many reads round to the same percent; setNotifShowDefault clears them before
     * each file.
     */
    private boolean isShowed_5, isShowed_15, isShowed_30, isShowed_40, isShowed_50, isShowed_60, isShowed_70, isShowed_80, isShowed_90, isShowed_100, isShowed_1;
    private String fileName;
    /**
     * The current task; start paths only create a new one when this is null or FINISHED, so they
     * run one download at a time.
     */
    private DownloadTask downTask;
    /**
     * Created on the first onStartCommand and kept for the service's life; every sendToReceiver
     * call goes through it.
     */
    private ResultReceiver receiver;
    /**
     * receiverAction is written by onStartCommand on the main thread and read by the download loop
     * on the task's thread; it is also the result code of every send, so it must be set before
     * sendToReceiver is called. progress holds the last whole percent of the current file.
     */
    private int receiverAction, progress;
    DBContext dbContext;
    private SharedPreferences preferences;
    /**
     * Path of the file being written, read afterwards by editTags and onPostExecute, so it always
     * refers to the latest download attempt.
     */
    private String path = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        helper = Helper.getInstance(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // fallbackToDestructiveMigration drops and rebuilds the tables on a schema version change,
        // losing the queue; allowMainThreadQueries is needed because the queue is queried from
        // onStartCommand and other main-thread callbacks.
        dbContext = Room.databaseBuilder(getApplicationContext(),
                DBContext.class, "frogo_player")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries().build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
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
        // Below Android O, if download rows are still queued when the task is swiped away, a
        // one-shot alarm restarts this service 1.5 s later; the restart intent has no action, so
        // onStartCommand takes its default branch and continues the queue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            List<VKAudio> vkAudioList = dbContext.dbActions().getTotalAudioListByAction(
                    getApplicationContext().getResources().getString(R.string.txt_download));
            if (vkAudioList.size() > 0) {
                Intent restartService = new Intent(getApplicationContext(), this.getClass());
                restartService.setPackage(getPackageName());
                PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, restartServicePI);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        if (receiver == null) {
            receiver = new DownloadReceiver(getApplicationContext(), new Handler());
        }
        // Receiver codes: 8344 start, 8345 error, 8346 cancel, 8347 pause, 8348 resume, 8350 before start
        if (intent.getAction() != null && intent.getAction().equals("start_download")) {
            Log.e(TAG, intent.getAction());
            // Starting is ignored while a task runs; otherwise listeners first get RECEIVER_WAIT
            // with a null audio when the table has any rows at all, not only download rows, and
            // then progress updates are selected before the first item starts.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, progress);
                }
                receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastDownloading();
            }
        } else if (intent.getAction() != null && intent.getAction().equals("cancel_action")) {
            Log.e(TAG, intent.getAction());
            receiverAction = Constant.RECEIVER_DOWNLOAD_CANCEL;
            // With no task running nothing else would report the cancel, so it is sent here; a
            // running task sees the flag on its next read and reports it itself. In both cases
            // every queued download row is removed.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                sendToReceiver(null, progress);
            }
            clearDownloadedList();
        } else if (intent.getAction() != null && intent.getAction().equals("resume_action")) {
            Log.e(TAG, intent.getAction());
            receiverAction = Constant.RECEIVER_DOWNLOAD_RESUME;
            // A paused item stays in the table and its file is reopened for writing, so resume
            // downloads the first queued item again from byte zero; unlike start, this branch does
            // not check for a running task.
            startLastDownloading();
        } else if (intent.getAction() != null && intent.getAction().equals("pause_action")) {
            Log.e(TAG, intent.getAction());
            receiverAction = Constant.RECEIVER_DOWNLOAD_PAUSE;
            // As with cancel, only an idle service reports the pause here; a running loop breaks,
            // reports it and leaves the item queued.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                sendToReceiver(null, progress);
            }
        } else {
            // Any other action, including the alarm restart's empty one, behaves like
            // start_download.
            if (downTask == null || downTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                if (dbContext.dbActions().getTotalAudioList().size() > 0) {
                    receiverAction = Constant.RECEIVER_WAIT;
                    sendToReceiver(null, progress);
                }
                receiverAction = Constant.RECEIVER_UPDATE_PROGRESS;
                startLastDownloading();
            }
        }
        // If the process is killed the system does not recreate the service; the queue itself
        // survives in the database.
        return START_NOT_STICKY;
    }

    /**
     * The first row of the download query is always the one taken, so the order is whatever that
     * query returns. An empty queue releases the wake lock and ends the chain.
     */
    final void startLastDownloading() {
        Log.e(TAG, "startLastDownloading: " + dbContext.dbActions().getTotalAudioListByAction(
                getApplicationContext().getResources().getString(R.string.txt_download)).size());
        if (dbContext.dbActions().getTotalAudioListByAction(
                getApplicationContext().getResources().getString(R.string.txt_download)).size() > 0) {
            Log.e(TAG, "getTotalAudioListByAction DOWNLOAD size > 0");
            checkUrlAndDownload(dbContext.dbActions().getTotalAudioListByAction(
                    getApplicationContext().getResources().getString(R.string.txt_download)).get(0));
        } else {
            helper.stopWakeLook();
        }
    }

    private void checkUrlAndDownload(final VKAudio vkAudio) {
        Log.e(TAG, "checkUrlAndDownload");
        // Blocked items are dropped and the next one is tried at once; the recursion repeats for
        // each blocked item in a row.
        if (vkAudio.isBlock()) {
            dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
            startLastDownloading();
            return;
        }
        if (!vkAudio.getUrl().startsWith("https://")) {
            setAudioUrl(vkAudio);
        } else {
            downloadAudio(vkAudio);
        }
    }

    final void downloadAudio(final VKAudio vkAudio) {
        Log.e(this.TAG, "downloadAudio");
        // A fresh AsyncTask is needed for every item, since one instance can execute only once.
        downTask = new DownloadTask(vkAudio);
        downTask.execute();
    }

    public void setAudioUrl(final VKAudio vkAudio) {
        Log.e(TAG, "setAudioUrl");
        // Posting to a Handler of the calling thread, which must have a looper, defers the API
        // request until the current message finishes.
        Handler handler = new Handler();
        handler.post(() -> ApiUtil.getInstance(DownloadService.this)
                .getAudioData(vkAudio, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("access_token", "default"),
                        new OnAudioUrlUpdateListener() {
                            @Override
                            public void onSuccess(VKAudio audioItem) {
                                downloadAudio(audioItem);
                            }

                            @Override
                            public void onFailed() {
                                // A failed lookup drops the item so the queue does not stall on
                                // it, then moves on.
                                dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                                startLastDownloading();
                            }
                        }));
    }

    /**
     * Rewrites the ID3 tags of the file at path: reads the existing set, then writes artist, title
     * and the cover image. It runs after every download attempt whatever its outcome, every
     * failure is only logged, and a file that cannot be read is left as it is.
     */
    private void editTags(VKAudio vkAudio) {
        try {
            File file = new File(path);
            MusicMetadataSet srcSet = null;
            try {
                srcSet = new MyID3().read(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (srcSet != null) {
                MusicMetadata meta = new MusicMetadata("name");
                meta.setArtist(vkAudio.getArtist());
                meta.setSongTitle(vkAudio.getTitle());

                try {
                    // The cover is fetched from its URL and re-encoded as JPEG at quality 100
                    // before embedding; an IOException while fetching only skips the picture.
                    Bitmap bmp = BitmapFactory.decodeStream(new URL(vkAudio.getCover()).openConnection().getInputStream());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    ImageData imageData = new ImageData(imageBytes, "image/jpeg", "cover photo", 1);
                    meta.addPicture(imageData);
                } catch (IOException e) {
                    System.out.println(e);
                }

                try {
                    new MyID3().update(file, srcSet, meta);
                    // The media scan broadcast lets the system media store pick up the new tags.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    Log.e("OKKKK", "!!!!!!!!!!");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ID3WriteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Streams one audio into the public Music folder on the task's background thread and reports
     * progress through the receiver; it returns at end of stream, on pause or cancel, or after an
     * I/O error.
     */
    private void startDownloadAction(final VKAudio vkAudio) {
        setNotifShowDefault();
        String urlSrc = vkAudio.getUrl();

        int count;
        // Reads are at most 1 KB, so milestones are checked often.
        byte data[] = new byte[1024];
        progress = 0;
        // The previous download's file is not this one's: an error before the new path is set
        // deletes nothing.
        path = "";
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(urlSrc);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength gives -1 when the server sends no length, which the progress
            // formula and the end-of-stream check below both handle.
            int lengthOfFile = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());
            fileName = helper.generateDownloadItemName(vkAudio);
            String extStorageDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC).getAbsolutePath();
            File folder = new File(extStorageDirectory);
            if (!folder.exists()) {
                // If the folder cannot be made, opening the file throws and the error path runs.
                folder.mkdirs();
            }
            path = extStorageDirectory + "/" + fileName;
            // FileOutputStream truncates an existing file, so a resumed or retried item is written
            // from the start.
            output = new FileOutputStream(path);
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Progress is in whole percent. For example, 52,000 of 1,040,000 bytes gives 5. A
                // milestone that falls between two reads is skipped; with 1 KB reads and files
                // over 100 KB, each percent value is normally hit. An unknown length stays at 0.
                progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
                // Cancel and pause are checked after each read but before that chunk is written,
                // so the data just read is dropped; pause keeps the queue row, cancel removes
                // every download row.
                if (receiverAction == Constant.RECEIVER_DOWNLOAD_CANCEL) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(vkAudio, progress);
                    clearDownloadedList();
                    break;
                } else if (receiverAction == Constant.RECEIVER_DOWNLOAD_PAUSE) {
                    Log.e(TAG, String.valueOf(receiverAction));
                    sendToReceiver(vkAudio, progress);
                    break;
                } else if (progress == 1 && !isShowed_1) {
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
                    dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                    sendToReceiver(vkAudio, progress);
                    isShowed_100 = true;
                }
                // Writing after the checks means the final chunk is still written after the 100
                // report.
                output.write(data, 0, count);
            }
            // Without a length 100 is never reached above: the end of the stream completes the item.
            if (lengthOfFile <= 0 && count == -1) {
                progress = 100;
                dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
                sendToReceiver(vkAudio, progress);
            }
            closeStreams(output, input);
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure reports 8345 with the progress reached so far and deletes the
            // partial file, once its path is set.
            receiverAction = Constant.RECEIVER_DOWNLOAD_ERROR;
            // The failed item stays in the queue, so the next start retries it from the beginning;
            // onPostExecute sees the error code and stops the chain.
            sendToReceiver(vkAudio, progress);
            helper.deleteDir(path);
        }
    }

    /**
     * Called on cancel from onStartCommand and from a running loop; with the rows gone a later
     * start or resume finds nothing to continue, and the two preference counters return to their
     * start values.
     */
    private void clearDownloadedList() {
        for (VKAudio vkAudio : dbContext.dbActions().getTotalAudioListByAction(
                getApplicationContext().getResources().getString(R.string.txt_download))) {
            dbContext.dbActions().removeDownloadAudio(vkAudio.getId(), vkAudio.getOwnerId());
        }
        preferences.edit().putInt("last_downloaded_count", 1)
                .putInt("total_downloading_count", 0)
                .apply();
    }

    /**
     * Must run before each file, or milestones reached in the previous file would be suppressed.
     */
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
     * The output is flushed before closing so buffered bytes reach the file; any failure is only
     * logged.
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
     * The progress parameter shadows the field, so the passed value is what is sent; vkAudio is
     * null for the wait report and for idle cancel or pause reports.
     */
    private void sendToReceiver(final VKAudio vkAudio, long progress) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("vk_audio", vkAudio);
        bundle.putBoolean("is_success_download", progress == Constant.DEF_TOTAL_PROGRESS);
        bundle.putLong("current_download_progress", progress);
        receiver.send(receiverAction, bundle);
        Log.e(TAG, "sendToReceiver: progress " + progress);
    }

    /**
     * Runs one download: wake lock on the main thread, download then tagging in the background,
     * then the next step back on the main thread.
     */
    private class DownloadTask extends AsyncTask<Object, Object, Object> {

        private final VKAudio vkAudio;

        public DownloadTask(VKAudio vkAudio) {
            this.vkAudio = vkAudio;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wake lock is held from here until startLastDownloading finds the queue empty,
            // or a cancel, pause or error ends the chain.
            helper.startWakeLook();
        }

        @Override
        protected Object doInBackground(Object... object) {
            startDownloadAction(vkAudio);
            // Tagging runs even after pause, cancel or error, on whatever file path names at that
            // moment.
            editTags(vkAudio);
            return vkAudio;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Log.e(TAG, "onPostExecute: finish! " + path);
            // The scan is requested whatever the outcome of the download.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            // After cancel, pause or an error the chain stops here and lets the wake lock go.
            // Resume restarts it.
            if (receiverAction != Constant.RECEIVER_DOWNLOAD_CANCEL && receiverAction != Constant.RECEIVER_DOWNLOAD_PAUSE && receiverAction != Constant.RECEIVER_DOWNLOAD_ERROR)
                startLastDownloading();
            else helper.stopWakeLook();
        }
    }
}
